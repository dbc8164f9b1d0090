package com.jalrino.widget;

public class Widget4X4 extends BaseScrollableWidget {
}
