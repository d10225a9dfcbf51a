/*
 * Contract for attaching and removing the app's floating windows with a given context.
 */
package com.galvito.livetelecast.service;

import android.content.Context;

public interface  FloatWindowListener {

    public void  register(Context context);

    public void unregister(Context context);

}
