package com.velrozo.muell.push

import android.widget.LinearLayout
import android.widget.TextView

/**
 * Views of an overview card: its text and the layout that takes the rows.
 */
class ViewHolder {
    lateinit var textView: TextView
    lateinit var rowsLayout: LinearLayout
}
