/*
 * Callback that XArrayAdapter uses to fill a row view from its item, plus static helpers that turn
 * values into display text.
 */
package com.android.lib.ui.widget;

import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;

public abstract class OnSetViewValues<T> {

    /**
     * HH is a 24-hour hour, so afternoon times read as such.
     */
    static final String sfmt = "yyyy/MM/dd HH:mm";

    /**
     * Called for every row, with a recycled or fresh view, so it must set each field it shows.
     */
    public abstract void getViewValues(View v, T object);


    public static String dateFormat(Date value) {
        return DateFormat.format(sfmt,value).toString();
    }

    /**
     * Null becomes "", a Date is formatted with sfmt, and anything else uses toString.
     */
    public static String isNull(Object data){
        if(data!=null){
            return (data instanceof Date) ? dateFormat((Date) data) : data.toString();
        }
        return "";
    }

}
