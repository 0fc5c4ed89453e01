/*
 * Holds only the callback through which SDK initialization reports success or failure.
 */
package com.aipai.recnow;

public class RecNow
{
    public interface OnInitListener
    {
        void onInit(boolean success);
    }
}
