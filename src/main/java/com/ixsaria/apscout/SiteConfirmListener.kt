package com.ixsaria.apscout

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Passes the click and the same form fields to MainActivity.onControllerPicked. selectedRef, indexRef, securityRef
 * and bandRef are read at click time, so later changes to them are picked up.
 */
class SiteConfirmListener(private val selectedRef: Ref.ObjectRef<String>, private val items: List<Pair<String, String>>, private val indexRef: Ref.ObjectRef<String>, private val ssidField: EditText, private val bssidField: EditText, private val passField: EditText, private val channelField: EditText, private val hiddenBox: CheckBox, private val notesField: EditText, private val securityRef: Ref.ObjectRef<String>, private val bandRef: Ref.ObjectRef<String>, private val activity: MainActivity, private val statusView: TextView, private val ctx: MainActivity) : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface, which: Int) { activity.onControllerPicked(selectedRef, items, indexRef, ssidField, bssidField, passField, channelField, hiddenBox, notesField, securityRef, bandRef, statusView, dialog, which) } }
