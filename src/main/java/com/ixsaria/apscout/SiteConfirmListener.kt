package com.ixsaria.apscout

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Passes the click and the same form fields to onSiteConfirm. selectedRef, indexRef, securityRef
 * and bandRef are read at click time, so later changes to them are picked up.
 */
class SiteConfirmListener(private val selectedRef: Ref.ObjectRef<*>, private val items: List<*>, private val indexRef: Ref.ObjectRef<*>, private val ssidField: EditText, private val bssidField: EditText, private val passField: EditText, private val channelField: EditText, private val hiddenBox: CheckBox, private val notesField: EditText, private val securityRef: Ref.ObjectRef<*>, private val bandRef: Ref.ObjectRef<*>, private val activity: MainActivity, private val statusView: TextView, private val ctx: MainActivity) : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface, which: Int) { onSiteConfirm(selectedRef, items, indexRef, ssidField, bssidField, passField, channelField, hiddenBox, notesField, securityRef, bandRef, activity, statusView, ctx, dialog, which) } }
