/*
 * Holds a width and a height in public int fields, read back by the two getters.
 */
package com.pelravo.js_view_app;

public class Size {

    public Size(int nWidth , int nHeight){
        this.mWidth = nWidth;
        this.mHeight = nHeight;
    }
    public int mHeight;

    public int mWidth;

    public int getHeight(){
        return  mHeight;
    }

    public int getWidth(){
        return mWidth;
    }
}
