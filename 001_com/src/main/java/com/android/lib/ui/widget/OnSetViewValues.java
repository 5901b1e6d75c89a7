package com.android.lib.ui.widget;

import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;

public abstract class OnSetViewValues<T> {

    /**
     * hh is a 12-hour hour, and the pattern has no AM/PM field.
     */
    static final String sfmt = "yyyy/MM/dd hh:mm";

    public abstract void getViewValues(View v, T object);


    public static String dateFormat(Date value) {
        return DateFormat.format(sfmt,value).toString();
    }

    /**
     * Null becomes "", a Date uses sfmt, and anything else uses toString().
     */
    public static String isNull(Object data){
        if(data!=null){
            return (data instanceof Date) ? dateFormat((Date) data) : data.toString();
        }
        return "";
    }

}
