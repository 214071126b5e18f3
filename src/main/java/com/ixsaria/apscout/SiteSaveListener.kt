package com.ixsaria.apscout

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Forwards the OK click with every form field to MainActivity.saveController. The Ref holders are read only
 * when clicked, so values set after this listener is built are still seen.
 */
class SiteSaveListener(private val activity: MainActivity, private val site: Site, private val ctx: MainActivity, private val nameRef: Ref.ObjectRef<String>, private val ssidField: EditText, private val bssidField: EditText, private val passField: EditText, private val channelField: EditText, private val hiddenBox: CheckBox, private val notesField: EditText, private val securityRef: Ref.ObjectRef<String>, private val bandRef: Ref.ObjectRef<String>, private val extraRef: Ref.ObjectRef<String>) : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface, which: Int) { activity.saveController(site, nameRef, ssidField, bssidField, passField, channelField, hiddenBox, notesField, securityRef, bandRef, extraRef, dialog, which) } }
