/*
 * Recognizes links to image and video hosts and turns them into preview and full-size image
 * addresses; it also loads, rotates, downsamples and caches local bitmaps. getPreviewImage does
 * most of the work: it tests the URL against host substrings in a fixed order and pulls an id out
 * with extractImageId or the Flickr helpers. It then wraps the rebuilt addresses in a RemoteImage,
 * or returns the shared EMPTY_REMOTE_IMAGE instance when nothing matches or anything throws. The
 * is* predicates are plain string tests, except isVideo, which runs getPreviewImage and inspects
 * its result. On the local side, getImagePreview chains getRotation, getSampleSize and
 * correctOrientation over one file descriptor, and saveBitmapInTemporaryStorage writes bitmaps to
 * the external cache directory.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jalrino.activity.SendTweet;
import com.bridavik.net.api.image.FlickrAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * No instance is needed; the only static state is constants and the splitter table, none of which
 * any method changes.
 */
public class ImagePreviewHelper {
	
    /**
     * Prefix of direct-message media addresses; isPicture accepts it, and getPreviewImage matches
     * the same path without its scheme and appends size suffixes to it.
     */
    final static public String TWIT_DM_PIC_SIG = "https://ton.twitter.com/1.1/ton/data/dm/";

	final static String TWITPIC_PREFIX = "http://twitpic.com/";
	final static String TWITPIC_WWW_PREFIX = "http://www.twitpic.com/";
	
	final static String MYPICT_PREFIX = "http://mypict.me/";
	
	final static String PIC_GD_PREFIX = "http://pic.gd/";
	final static String PIC_GD_WWW_PREFIX = "http://www.pic.gd/";
	
	final static String TWEETPHOTO_PREFIX = "http://tweetphoto.com/";
	final static String TWEETPHO_TO_PREFIX = "http://tweetpho.to/";
	final static String TWEETPHOTO_DEV_PREFIX = "http://dev.tweetphoto.com/";
	
	final static String PLIXI_PREFIX = "http://plixi.com/p/";
	
	final static String LOCKERZ_PREFIX = "http://lockerz.com/";
	final static String LOCKERZ_UAT_PREFIX = "http://uat.nonprodlockerz.com/s/";
	
	final static String FLICKR_SHORT_PREFIX = "http://flic.kr/p/";
	final static String FLICKR_SHORT_HTTPS_PREFIX = "https://flic.kr/p/";
	final static String FLICKR_PREFIX = "flickr.com/";

	
	final static String MOBYPICTURE_API_PREFIX = "http://api.mobypicture.com";
	final static String TWITVID_PREFIX = "http://twitvid.com/";
	final static String TWITGOO_PREFIX = "http://twitgoo.com/";
	final static String TWITSNAP_PREFIX = "http://twitsnap.com/";
	final static String IMGUR_PREFIX = "http://i.imgur.com/";
	final static String INSTAGRAM_SHORT_PREFIX = "http://instagr.am/p/";
	final static String INSTAGRAM_PREFIX = "http://instagram.com/p/";
	final static String YFROG_PREFIX = "http://yfrog.com/";
	/**
	 * Separators that end an id inside extractImageId, applied in this order: the text is first
	 * cut at the first slash, then at the first colon, so "abc12:medium/x" becomes "abc12".
	 */
	static private String[] mSplitters = {"/", ":"};

	/**
	 * Sentinel returned for every unrecognized or failing URL; isVideo compares against it by
	 * identity, so any failure path must return this very instance rather than a new empty
	 * RemoteImage.
	 */
	public final static RemoteImage EMPTY_REMOTE_IMAGE = new RemoteImage("","","");

	/**
	 * Matches by prefix, so scheme and www form must match exactly; only the YFROG_PREFIX test
	 * uses contains, and the https short Flickr prefix is not accepted here. A null argument
	 * throws.
	 */
	public static boolean isPicture(String origUrl) {
		
		if(origUrl.startsWith(TWITPIC_PREFIX)) {
			return true;
		}
		else if(origUrl.startsWith(MYPICT_PREFIX)) {
			return true;	
		}
		else if(origUrl.startsWith(MOBYPICTURE_API_PREFIX)) {
			return true;
		}
		else if(origUrl.startsWith(TWITVID_PREFIX)) {
			return true;
		}
		else if(origUrl.startsWith(PIC_GD_PREFIX) || 
				origUrl.startsWith(PIC_GD_WWW_PREFIX)) {
			return true;
		}
		else if(origUrl.startsWith(TWEETPHOTO_PREFIX) || 
				origUrl.startsWith(TWEETPHO_TO_PREFIX) ||
				origUrl.startsWith(TWEETPHOTO_DEV_PREFIX)) {
			return true;
		}
		else if(origUrl.startsWith(PLIXI_PREFIX)	) {
			return true;	
		}
		else if( origUrl.startsWith(LOCKERZ_PREFIX)) {
			return true;
		}
		else if( origUrl.startsWith(LOCKERZ_UAT_PREFIX)){
			return true;
		}
		else if (origUrl.startsWith(TWIT_DM_PIC_SIG)){
            return true;
        }
		else if(origUrl.startsWith(TWITSNAP_PREFIX)) {
			return true;
		}
		else if(origUrl.startsWith(FLICKR_SHORT_PREFIX)) {
			return true;
		}
		else if(origUrl.startsWith(TWITGOO_PREFIX)) {
			return true;
		}
		else if(origUrl.startsWith(IMGUR_PREFIX)) {
			return true;
		}
		else if (origUrl.startsWith(INSTAGRAM_SHORT_PREFIX)
				|| origUrl.startsWith(INSTAGRAM_PREFIX)) {
			return true;
		}
		else if(origUrl.contains(YFROG_PREFIX)) {
			return true;
		}
		
		
		return false;
	}
	
	/**
	 * Short-video links pass at once. Otherwise the preview is resolved; 999 only has to be
	 * positive to pass getPreviewImage's dpi check. A YFROG_PREFIX preview whose id is longer than
	 * 12 characters counts as video, as does any preview on the twitvid.com host.
	 */
	public static boolean isVideo(String url) {
		if (isYoutubeVideo(url)) {
			return true;
		}
		RemoteImage image = getPreviewImage(url, 999);
		if (image != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
			if (image.getPreviewUrl().contains(YFROG_PREFIX)
					&& image.getImgName().length() > 12) {
				return true;
			}
			else if (image.getPreviewUrl().contains("twitvid.com")) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isYoutubeVideo(String url) {
		if (url.contains("youtube.com/watch")) {
			return true;
		}
		else if( url.contains("youtu.be/")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Loose substring test, so a URL mentioning the word anywhere, even in its query, passes; the
	 * following predicates work the same way.
	 */
	public static boolean isPosibleInstagramVideo(String url) {
		if(url.contains("instagram")) {
			return true;
		}
		return false;
	}

	public static boolean isPosiblePeriscopeVideo(String url) {
		return (url.contains("periscope.tv") || url.contains("pscp.tv"));
	}

	public static boolean isPosibleMobyVideo(String url) {
		if(url.contains("moby.to")) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isPosibleVineVideo(String url) {
		if(url.contains("vine.co")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes both filtered variants of a media file, built by appending "_f.jpg" and "_f.png" to
	 * path plus name with no separator added between them; missing files are skipped and a failed
	 * delete is ignored.
	 */
	public static void deleteFilteredPreviewFromStorage(SendTweet.MediaModel media) {
		String name = media.getPath() + media.getName();
		String delete1 = name + "_f.jpg";
		
		File f = new File(delete1);
		if(f.exists()) {
			f.delete();
		}

		String delete2 = name + "_f.png";
		f = new File(delete2);
		if(f.exists()) {
			f.delete();
		}
	}
	
	private static String extractImageId(String url, String tagId) throws Exception {
		
		if(TextUtils.isEmpty(tagId) || TextUtils.isEmpty(url)) {
			return "";
		}
		
		if(!url.contains(tagId)) {
			return "";
		}
		
		String imageIdStr = url.substring(
				url.indexOf(tagId) + tagId.length() + 1);
		
		for(int i = 0; i < mSplitters.length; ++i) {
		    
		    final String s = mSplitters[i];
		    
		    int pos = imageIdStr.indexOf(s);
		    
		    if(pos != -1) {
		    	imageIdStr = imageIdStr.substring(0, pos);
		    }

		}
		
		if(TextUtils.isEmpty(imageIdStr)) {
			// fall back to the last path segment of the url
			imageIdStr = Uri.parse(url).getLastPathSegment();
		}
		
		return imageIdStr;
	}
	
	/**
	 * Maps a link to preview (low) and full (high) image addresses, plus optional alternates on a
	 * sibling host. dpi is only checked to be positive. Branches are tested top to bottom and the
	 * first substring hit wins, so their order matters: a media-host URL ending in .jpg is handled
	 * by its host branch before the generic extension branch.
	 */
	public static RemoteImage getPreviewImage(String url, int dpi) {
		
		String lowUrl = null, highUrl = null, imageName = "";
		String altLowUrl = null, altHighUrl = null;
		
		if(TextUtils.isEmpty(url)) {
			return EMPTY_REMOTE_IMAGE;
		}
		
		
		if(dpi <= 0) {
			return EMPTY_REMOTE_IMAGE;
		}
		
		// The original scheme plus "://" prefixes most rebuilt addresses, so an https link yields
		// https previews; the youtube and instagram.com branches always use http.
		String scheme = Uri.parse(url).getScheme();
		
		if(!TextUtils.isEmpty(scheme)) {
			scheme += "://";
		}
		
		try {
			
			if(url.contains("mypict.me")) {
				
				Uri uri = Uri.parse(url);
				
				// The id may come as the ?id= query value; otherwise it is taken from the path
				// after the host.
				String mypictImageId = uri.getQueryParameter("id");
				
				if(TextUtils.isEmpty(mypictImageId)) {
					mypictImageId = extractImageId(url, "mypict.me");
				}
				
				if(!TextUtils.isEmpty(mypictImageId)) {
					lowUrl = scheme + "mypict.me/getthumb.php?id=" + mypictImageId
					 + "&size=100";
					highUrl = scheme + "mypict.me/getthumb.php?id=" + mypictImageId
							 + "&size=450";
					imageName = mypictImageId;
				}
				
				
			} 
			else if(url.contains("lockerz.com/s")) {
				
				String urlPrefix = "lockerz.com/s";
				
				String lockerZImageIdStr = extractImageId(url, urlPrefix);
				imageName = lockerZImageIdStr;
				
				// The id is re-embedded into a page address passed as the url query parameter;
				// sizes thumbnail and mobile give low and high.
				lowUrl = scheme + "api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/"
										 + lockerZImageIdStr
										 + "&size=thumbnail";
				
				highUrl = scheme + "api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/"
										 + lockerZImageIdStr
										 + "&size=mobile";

				
			}
			else if(url.contains("plixi.com/p")) {
				
				String plixiImageIdStr = extractImageId(url, "plixi.com/p");
				imageName = plixiImageIdStr;
				
				lowUrl = scheme + "api.plixi.com/api/tpapi.svc/imagefromurl?size=thumbnail&url=" + url;
				highUrl = scheme + "api.plixi.com/api/tpapi.svc/imagefromurl?size=mobile&url=" + url;

				
			}
			else if(url.contains("api.plixi.com/api/tpapi.svc/imagefromurl?size=")) {
				
				String plixiImageIdStr = extractImageId(url, "&url");
				imageName = plixiImageIdStr;
				
				// Already an API address, so only the size parameter is rewritten: low forces
				// thumbnail and high forces mobile, whichever of mobile, medium or thumbnail the
				// link carried.
				lowUrl = url.replace("size=mobile", "size=thumbnail");
				lowUrl = lowUrl.replace("size=medium", "size=thumbnail");
				
				highUrl = url.replace("size=thumbnail", "size=mobile");
				highUrl = highUrl.replace("size=medium", "size=mobile");
				
			}

			else if(url.contains("instagr.am/p")) {
				
				String instagramImageIdStr = extractImageId(url, "instagr.am/p");
				imageName = instagramImageIdStr;
				
				lowUrl = scheme + "instagr.am/p/" +
						 instagramImageIdStr + 
						"/media/?size=t";
				highUrl = scheme + "instagr.am/p/" +
						 instagramImageIdStr + 
						"/media/?size=l";
				
			}
			else if(url.contains("instagram.com/p/")) {
				
				String instagramImageIdStr = extractImageId(url, "instagram.com/p");
				imageName = instagramImageIdStr;
				
				lowUrl = "http://instagr.am/p/" +
						 instagramImageIdStr + 
						"/media/?size=t";
				highUrl = "http://instagr.am/p/" +
						 instagramImageIdStr + 
						"/media/?size=l";
			}
			else if( url.contains("periscope.tv/w") || url.contains("pscp.tv/w"))
			{
				// Picks whichever of the two host forms is present so extractImageId finds its
				// tag; the page URL itself serves as both addresses.
				String periscopeString = "periscope.tv/w";
				if (!url.contains("periscope.tv/w")) {
					periscopeString = "pscp.tv/w";
				}
				String periscopeImageIdStr = extractImageId(url, periscopeString);
				imageName = periscopeImageIdStr;
				lowUrl = url;
				highUrl = url;
			}
			else if( url.contains("moby.to"))
			{
				String mobyImageIdStr = extractImageId(url, "moby.to");
				imageName = mobyImageIdStr;
				lowUrl = url;
				highUrl = url;
			}
			else if(url.contains("vine.co"))
			{
				
				String vineImageIdStr = extractImageId(url, "vine.co");
				
				imageName = vineImageIdStr;
				
				lowUrl = url;
				highUrl = url;
			}
			else if(url.contains("yfrog.com")) {
				
				String yfrogImageIdStr = extractImageId(url, "yfrog.com");
				
				imageName = yfrogImageIdStr;
				
				// Size is chosen by a colon suffix, which is why extractImageId also cuts at ':'
				// when the incoming link already carries one.
				lowUrl = scheme + "yfrog.com/" +
						 yfrogImageIdStr + 
						":small";
				
				highUrl = scheme + "yfrog.com/" +
						 yfrogImageIdStr + 
						":medium";
					
			}
			else if(url.contains("twitpic.com")) {
				
				String twitpicImageIdStr = extractImageId(url, "twitpic.com");
				imageName = twitpicImageIdStr;
				
				lowUrl = scheme + "twitpic.com/show/thumb/" + twitpicImageIdStr;
				
				highUrl = scheme + "twitpic.com/show/large/" + twitpicImageIdStr;
			}
			else if(url.contains("twitgoo.com")) {
				
				String twitgooImageIdStr = extractImageId(url, "twitgoo.com");
				imageName = twitgooImageIdStr;
				
				lowUrl = scheme + "twitgoo.com/" + twitgooImageIdStr + "/thumb";

                highUrl = scheme + "twitgoo.com/" + twitgooImageIdStr + "/img";
			}
			else if(url.contains("p.twimg.com")) {
				
				String twitPicImageStr = extractImageId(url, "p.twimg.com");
				imageName = twitPicImageStr;
				
				// Low and high are the same address here; the alternates move it to the media host
				// with size suffixes, so ".../p.twimg.com/abc.jpg" gives
				// ".../pbs.twimg.com/media/abc.jpg:thumb" and "...:medium".
				lowUrl = scheme + "p.twimg.com/" + twitPicImageStr;
				highUrl = lowUrl;
				
				// alternate addresses on the pbs.twimg.com media host
				
				altLowUrl = lowUrl.replace("p.twimg.com", "pbs.twimg.com/media");
				altLowUrl += ":thumb";
				
				altHighUrl = highUrl.replace("p.twimg.com", "pbs.twimg.com/media");
				altHighUrl += ":medium";
				
			}
			else if(url.contains("pbs.twimg.com/media")) {
				
				String twitPicImageStr = extractImageId(url, "pbs.twimg.com/media");
				imageName = twitPicImageStr;
				
				lowUrl = scheme + "pbs.twimg.com/media/" + twitPicImageStr;		
				lowUrl += ":thumb";
				
				highUrl = scheme + "pbs.twimg.com/media/" + twitPicImageStr;
				highUrl += ":medium";
				
				// alternate addresses on the p.twimg.com host
				
				altLowUrl = lowUrl.replace("pbs.twimg.com/media", "p.twimg.com");
				altLowUrl = altLowUrl.replace(":thumb", "");
				
				altHighUrl = highUrl.replace("pbs.twimg.com/media", "p.twimg.com");
				altHighUrl = altHighUrl.replace(":medium", "");
				
			}
            else if( url.contains("ton.twitter.com/1.1/ton/data/dm")) {
                // No id is extracted for direct-message media; the size suffixes are appended to
                // the full URL.
                lowUrl = url + ":small";
                highUrl = url;
                altLowUrl = url + ":thumb";
                altHighUrl = url;
                imageName = "";
            }
			else if( url.contains("youtube.com/watch")) {
				// Takes everything after "v=" and cuts at the next "&", so "watch?v=abc&t=5" gives
				// "abc".
				String youtubeImageId = url.substring(url.indexOf("v=") + 2);
				if(youtubeImageId.contains("&")) {
					youtubeImageId = youtubeImageId.substring(0, youtubeImageId.indexOf("&"));
				}
				imageName = youtubeImageId;
				lowUrl = "http://img.youtube.com/vi/" + youtubeImageId + "/default.jpg";
				highUrl = "http://img.youtube.com/vi/" + youtubeImageId + "/0.jpg";
			}
			else if( url.contains("youtu.be/")) {
				// Short form: the id follows ".be/" and is cut at "&" and then at "?", so
				// ".be/abc?t=5" gives "abc".
				String youtubeImageId = url.substring(url.indexOf(".be/") + 4);
				if(youtubeImageId.contains("&")) {
					youtubeImageId = youtubeImageId.substring(0, youtubeImageId.indexOf("&"));
				}
				if(youtubeImageId.contains("?")) {
					youtubeImageId = youtubeImageId.substring(0, youtubeImageId.indexOf("?"));
				}
				imageName = youtubeImageId;
				
				lowUrl = "http://img.youtube.com/vi/" + youtubeImageId + "/default.jpg";
				highUrl = "http://img.youtube.com/vi/" + youtubeImageId + "/0.jpg";
			}
    		else if(isFlickr(url)) {
                String imageIdStr;
				// An extraction failure only blanks the name; the link still serves as both
				// addresses.
				try {
					imageIdStr = extractFlickrPhotoID(url);
				}
				catch (Exception e) {
					imageIdStr = "";
				}
                lowUrl = url;
				highUrl = url;
				imageName = imageIdStr;
    		} else if(url.contains(".jpg") || url.contains(".png") || url.contains(".jpeg")) {
                // Direct image links: the same URL fills all four address slots and no name is
                // given.
                imageName = "";
                lowUrl = url;
                highUrl = url;
                altLowUrl = url;
                altHighUrl = url;
            } else if(url.contains("video.twimg")) {
                imageName = extractImageId(url, "video.twimg.com");
                lowUrl = url;
                highUrl = url;
            } else {
                imageName = "";
                lowUrl = null;
                highUrl = null;
			}

			// Both addresses must be present; the final else leaves them null, so unmatched links
			// fall through to the sentinel.
			if(!TextUtils.isEmpty(lowUrl) && !TextUtils.isEmpty(highUrl)) {
				RemoteImage image = new RemoteImage(lowUrl, highUrl, altLowUrl, altHighUrl, imageName);
				image.setSourceUrl(url);
				return image;
			} else {
				return EMPTY_REMOTE_IMAGE;
			}
		}
		catch(Exception e) {
			// Any exception, such as a substring index past the end in extractImageId, also maps
			// to the sentinel.
			return EMPTY_REMOTE_IMAGE;
		}
		
	}

    /**
     * True for either short-link scheme, or for any URL containing "flickr.com/" anywhere.
     */
    public static boolean isFlickr(String url) {
        if(url.startsWith(FLICKR_SHORT_PREFIX)) {
            return true;
        }
        if (url.startsWith(FLICKR_SHORT_HTTPS_PREFIX)) {
            return true;
        }
        if(url.contains("flickr.com/")) {
            return true;
        }
		return false;
    }

    /**
     * For full links, a "short" query parameter is decoded with the base-58 decoder. Otherwise the
     * path after "/photos/" drops its first segment and keeps the next, so
     * "/photos/someuser/12345/in/set" gives "12345". Short links decode their last path segment,
     * and the id is returned as a string.
     */
    public static String extractFlickrPhotoID(String url) {
        String imageIdStr;
        if(url.contains("flickr.com/")) {
            Uri imgUri = Uri.parse(url);
            if ( imgUri.getQueryParameter("short") != null ) {
                final String shortUrlID = imgUri.getQueryParameter("short");
                imageIdStr = String.valueOf(FlickrAPI.FLickrBase58Decoder.decode(shortUrlID));
            } else {
                String flickrIdstr = imgUri.getPath();
                flickrIdstr = flickrIdstr.replace("/photos/", "");
                if(flickrIdstr.contains("/")) {
                    flickrIdstr = flickrIdstr.substring(flickrIdstr.indexOf("/")+1);
                }
                if(flickrIdstr.contains("/")) {
                    flickrIdstr = flickrIdstr.substring(0, flickrIdstr.indexOf("/"));
                }
                imageIdStr = flickrIdstr;
            }
        }
        else {
            String flickrIdstr = url.substring(url.lastIndexOf("/") + 1);
            imageIdStr = String.valueOf(FlickrAPI.FLickrBase58Decoder.decode(flickrIdstr));
        }
        return imageIdStr;
    }
	
	/**
	 * This class is used to store necessary information about
	 * any remote image. Consider using methods which return
	 * valid RemoteImage instead creating it explicitly.
	 * 
	 * @see #getPreviewImage
	 */
	public static class RemoteImage {

		/**
		 * Alternate preview and full addresses are set only by the five-argument constructor, so
		 * they stay null for results built otherwise.
		 */
		private String altPreviewUrl;
		private String altFullImageUrl;
		private String previewUrl;
		private String fullImageUrl;
		private String fileName;
		private String imgName;
        /**
         * The link the addresses were derived from; getPreviewImage sets it after construction,
         * and it stays null on the sentinel.
         */
        private String mSourceUrl;
		
		private RemoteImage() { }
		
		private RemoteImage(String previewUrl, String fullImageUrl,
							String altPreviewUrl, String altFullImageUrl, String imageIdStr) {
			this.previewUrl = previewUrl;
			this.fullImageUrl = fullImageUrl;
			this.altPreviewUrl = altPreviewUrl;
			this.altFullImageUrl = altFullImageUrl;
			this.imgName = imageIdStr;
		}
		
		private RemoteImage(String previewUrl, String fullImageUrl, 
						 String imageIdStr) {
			this.previewUrl = previewUrl;
			this.fullImageUrl = fullImageUrl;
			this.imgName = imageIdStr;
		}
		
		private RemoteImage(String previewUrl, String fullImageUrl, 
				 String unusedUrl, String imageIdStr) {
			this.previewUrl = previewUrl;
			this.fullImageUrl = fullImageUrl;
			this.imgName = imageIdStr;
		}

        public void setSourceUrl(String sourceUrl){
            mSourceUrl = sourceUrl;
        }
		

		/**
		 * @return address of the preview image
		 */
		public String getPreviewUrl() {
			return previewUrl;
		}
		
		public String getFullImageUrl() {
			return fullImageUrl;
		}
		
		public String getAlternatePreviewUrl() {
			return altPreviewUrl;
		}
		
		public String getAlternateFullImageUrl() {
			return altFullImageUrl;
		}
		
		public String getFileNamel() {
			return fileName;
		}
		
		public String getImgName() {
			return imgName;
		}

        public String getSourceUrl() {
            return mSourceUrl;
        }

	}
	
	/**
	 * Returns the input unchanged for zero. Otherwise it builds a rotated, filtered copy and
	 * recycles the input when a different bitmap came back, so callers must use only the returned
	 * bitmap afterwards. rotate is in degrees, as Matrix.postRotate takes.
	 */
	public static Bitmap correctOrientation(Bitmap bitmap, int rotate) {
		
		if(rotate == 0) {
			// no sense to perform Bitmap transformation
			return bitmap;
		}
		
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);

		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		if( rotatedBitmap != bitmap ) {
			bitmap.recycle();
		}
		
		return rotatedBitmap;
	}
	
	/**
	 * Reads the "orientation" column of the first row the content resolver returns for imgPath; a
	 * null path, no rows or any error while reading give 0. The cursor is closed on every path.
	 */
	private static int getRotation(Activity context, String imgPath){
		
		if(imgPath == null) {
			return 0;
		}
		
		@SuppressWarnings("deprecation")
		Cursor cursor = context.getContentResolver().query(Uri.parse(imgPath), 
			null, null, null, null);
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			try {
				return cursor.getInt(cursor.getColumnIndex("orientation"));
			}
			catch(Exception e) {
				return 0;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return 0;
	}
	
	/**
	 * Opens the source as a content Uri first and, if the resolver reports it missing, as a plain
	 * file path; then it measures, decodes at the sampled size and rotates. Returns null on I/O
	 * failure or when decoding yields no bitmap.
	 */
	public static Bitmap getImagePreview(Activity context, String url, int size) {
		
		try {
			int rotate = getRotation(context, url);
			ParcelFileDescriptor pfd = null;
			try {
				pfd = context.getContentResolver().openFileDescriptor(Uri.parse(url), "r");
			}
			catch(FileNotFoundException e) {
				// fall through and try to open the url as a plain file path
			}
			if(pfd == null) {
				pfd = ParcelFileDescriptor.open(new File(url),
						ParcelFileDescriptor.MODE_READ_ONLY);
			}
			try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = getSampleSize(pfd, size);
			Bitmap bitmap;
			// Below SDK 14 the image is decoded from the open descriptor; from 14 on it is read as
			// a stream from the start of the descriptor.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				bitmap = BitmapFactory.decodeFileDescriptor( pfd.getFileDescriptor(), null, opts);
			}
			else {
				FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
				// getSampleSize already read the header through this same descriptor and moved its
				// file position, so the stream is rewound before the real decode.
				in.getChannel().position(0);
				bitmap = BitmapFactory.decodeStream(in, null, opts);
			}
			if(bitmap != null && rotate != 0) {				
				return correctOrientation(bitmap, rotate);
			}
			return bitmap;
			} finally {
				// Closed whether decoding succeeds or throws.
				pfd.close();
			}

		}
		catch(IOException e) {
			
			return null;
		}
	}
	
	/**
	 * Reads only the image bounds, then halves the longest side until it fits the target, doubling
	 * the power-of-two sample size each time: 3000x2000 with target 500 goes 1500, 750, 375 and
	 * returns 8. A target of zero or less, or an image already within it, returns 1.
	 */
	public static int getSampleSize(ParcelFileDescriptor fdesc, int target) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFileDescriptor(fdesc.getFileDescriptor(), null, opts);
		
		int outWidth = opts.outWidth;
		int outHeight = opts.outHeight;
		int sampleSize = 1;
		
		if(target > 0) {
			if((outWidth > target || outHeight > target)) {
				int longest = outHeight;
				if (outHeight < outWidth) {
					longest = outWidth;
				}
				
				int downfactor = longest;
				while(downfactor > target) {
					downfactor = downfactor / 2;
					sampleSize = sampleSize * 2;
				}
			}
		}
		
		return sampleSize;
	}
	
	/**
	 * Check to see if an external storage device is available for use
	 * 
	 * @return true if the external storage can be read and written
	 */
	public static boolean externalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (state != null && Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (state != null && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		// Only a read-write mount counts; a read-only mount also returns false, since both flags
		// must be true.
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}

	/**
	 * Saves a bitmap into temporary (external!) storage for later upload. The image is saved in the Application external cache dir.
	 * @param bitmap
	 * @param fileName
	 * @param compressFormat
	 * @param context
	 * @return path to image on success, null otherwise
	 */
	public static String saveBitmapInTemporaryStorage(Bitmap bitmap, String fileName, Bitmap.CompressFormat compressFormat, @NonNull Context context) {
		// Check parameters
		if (bitmap == null || compressFormat == null || fileName == null || fileName.equals("")) {
			return null;
		}

		// check for writable external storage
		if (!externalStorageAvailable()) {
			// External storage for caching not available
			return null;
		}

		// Lower-cased, then an extension is added only if neither ".jpg" nor ".png" appears
		// anywhere in the name: "Photo" with JPEG becomes "photo.jpg", while "pic.png" keeps its
		// name even when compressed as JPEG.
		fileName = fileName.toLowerCase();
		if (fileName.indexOf(".jpg") == -1 && fileName.indexOf(".png") == -1) {
			String ending = compressFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : ".png";
			fileName = fileName + ending;
		}

		// Saved in the app's external cache directory; an existing file of that name is
		// overwritten.
		File file = new File(context.getExternalCacheDir(), fileName);

		if (compressFormat != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				// Written at quality 100, which PNG output ignores; any exception while opening or
				// writing returns null.
				bitmap.compress(compressFormat, 100, fos);
				return file.getPath();
			} catch (Exception e) {
				return null;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			return null;
		}

	}

}
