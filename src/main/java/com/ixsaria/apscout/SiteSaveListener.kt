package com.ixsaria.apscout

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Forwards the OK click with every form field to onSiteDialogOk. The Ref holders are read only
 * when clicked, so values set after this listener is built are still seen.
 */
class SiteSaveListener(private val activity: MainActivity, private val site: Site, private val ctx: MainActivity, private val nameRef: Ref.ObjectRef<*>, private val ssidField: EditText, private val bssidField: EditText, private val passField: EditText, private val channelField: EditText, private val hiddenBox: CheckBox, private val notesField: EditText, private val securityRef: Ref.ObjectRef<*>, private val bandRef: Ref.ObjectRef<*>, private val extraRef: Ref.ObjectRef<*>) : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface, which: Int) { onSiteDialogOk(activity, site, ctx, nameRef, ssidField, bssidField, passField, channelField, hiddenBox, notesField, securityRef, bandRef, extraRef, dialog, which) } }
