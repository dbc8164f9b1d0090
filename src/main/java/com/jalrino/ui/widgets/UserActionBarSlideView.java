/*
 * A vertical panel of action bar items that starts hidden, and that show and hide toggle with
 * animations. Each item is kept both in a list and as a child view, and every tap goes through one
 * shared ItemClickAdapter to the listener. While it has items, the panel measures itself exactly
 * itemWidth wide and items times itemHeight tall. Both sizes must therefore be set before layout,
 * or they count as 0.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.jalrino.R;

import java.util.ArrayList;

class UserActionBarSlideView extends LinearLayout implements ActionBarContainer 
{
	
	private int itemWidth;
	
	private int itemHeight;
	
	/**
	 * True between onAnimationStart and onAnimationEnd, as reported by isAnimating.
	 */
	private boolean animating;
	
	/**
	 * Kept in the same order as the child views; getItems returns this live list, not a copy.
	 */
	private final ArrayList items = new ArrayList();
	
	private final ItemClickAdapter itemClickHandler = new ItemClickAdapter(this);
	
	private Animation showAnimation;
	
	private Animation hideAnimation;
	
	ActionBarListener listener;
			
	public UserActionBarSlideView(Context context)
	{
		super(context);
		loadAnimations();
	}

	public UserActionBarSlideView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadAnimations();
	}

	public UserActionBarSlideView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadAnimations();
	}
	
	public int getItemWidth() 
	{
        return this.itemWidth;
    }

	@Override
    public void setItemWidth(int width)
	{
        this.itemWidth = width;
    }
	
	public int getItemHeight() 
	{
        return this.itemHeight;
    }

	@Override
    public void setItemHeight(int height) 
	{
        this.itemHeight = height;
    }
	
	@Override
	public boolean isAnimating() 
	{
		return this.animating;
	}
	
	@Override
	public void setListener(ActionBarListener listener) 
	{
		this.listener = listener;
	}
	
	@Override
	public void show(ActionBarItem source) 
	{
		// Acts only when the panel is GONE, so a call while it is visible does not restart the
		// animation; source is not used.
		if(this.getVisibility() == View.GONE)
		{
			this.setVisibility(View.VISIBLE);
			this.startAnimation(this.showAnimation);
		}
	}
	
	@Override
	public void hide() 
	{
		// Acts only when the panel is VISIBLE.
		if(this.getVisibility() == View.VISIBLE)
		{
			this.startAnimation(this.hideAnimation);
			this.setVisibility(View.GONE);
		}	
	}
	
	@Override
	public boolean supportsSlide() 
	{
		return true;
	}
	
	@Override
	protected void onAnimationStart()
	{
		super.onAnimationStart();
		this.animating = true;
	}
	
	@Override
	protected void onAnimationEnd()
	{
		super.onAnimationEnd();
		this.animating = false;
	}
	
	@Override
	public void addItemAtEnd(ActionBarItem item) 
	{
		this.addItem(item, null);
	}
	
	/**
	 * A duplicate item is ignored completely: it gets no click listener and no second view. A null
	 * or -1 index appends to the list, and addView with -1 also appends, so both stay in step. Any
	 * other out-of-range index makes ArrayList.add throw.
	 */
	@Override
    public void addItem(ActionBarItem item, Integer index) 
	{
        if(item != null) 
        {
            if(!this.items.contains(item)) 
            {
                if(index == null || index.intValue() == -1)
                {
                    this.items.add(item);
                }
                else 
                {
                    this.items.add(index.intValue(), item);
                }
            }
            else
            {
                return;
            }

            item.setOnClickListener(this.itemClickHandler);
            
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            if(index != null)
            {
                this.addView(item, index.intValue(), params);
            } 
            else 
            {
                this.addView(item, params);
            }
        }
    }

	@Override
    public int removeItem(ActionBarItem item) 
	{
        int itemIndex = -1;
        if(item != null && this.items != null && this.items.size() != 0 && this.items.contains(item)) 
        {
            itemIndex = this.items.indexOf(item);
            this.removeView(item);
            this.items.remove(item);
        }
        
        return itemIndex;
    }

	@Override
    public void clearItems() 
	{
        if (items != null && items.size() != 0)
        {
            // Removes every child view, including any not added through addItem.
            removeAllViews();
            items.clear();
        }
    }
	
	@Override
	public ArrayList getItems() 
	{
		return this.items;
	}

	private void loadAnimations()
	{
		this.showAnimation = AnimationUtils.loadAnimation(
				this.getContext(), 
				R.anim.user_actionbar_show);
		
		this.hideAnimation = AnimationUtils.loadAnimation(
				this.getContext(), 
				R.anim.user_actionbar_hide);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setVisibility(View.GONE);
		
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        // With 3 items, itemHeight 48 and itemWidth 200, the panel measures exactly 200 by 144;
        // with no items the parent's specs are used unchanged.
        int itemsSize = this.items != null ? this.items.size() : 0;
        if(itemsSize > 0)
        {
            
            int width = this.getItemWidth();
            int itemHeight = this.getItemHeight();
            int totalHeight = itemsSize * itemHeight;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
        } else 
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

	/** Hands a tap on one of the sub items to the listener. */
	static class ItemClickAdapter implements OnClickListener
	{
		private final UserActionBarSlideView container;

		ItemClickAdapter(UserActionBarSlideView container)
		{
			this.container = container;
		}

		@Override
		public void onClick(View v)
		{
			// Views that are not ActionBarItem, and taps with no listener set, are ignored.
			if (container.listener != null && v instanceof ActionBarItem)
			{
				container.listener.onItemClicked((ActionBarItem) v);
			}
		}
	}
}
