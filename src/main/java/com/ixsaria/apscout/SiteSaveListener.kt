package com.ixsaria.apscout

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Forwards the OK click with every form field to MainActivity.saveController. The Ref holders are read only
 * when clicked, so values set after this listener is built are still seen.
 */
class SiteSaveListener(private val activity: MainActivity, private val site: Site, private val kindRef: Ref.ObjectRef<String>, private val urlField: EditText, private val userField: EditText, private val passField: EditText, private val siteField: EditText, private val selfSignedBox: CheckBox, private val apiKeyField: EditText, private val orgRef: Ref.ObjectRef<String>, private val netIdRef: Ref.ObjectRef<String>, private val netNameRef: Ref.ObjectRef<String>) : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface, which: Int) { activity.saveController(site, kindRef, urlField, userField, passField, siteField, selfSignedBox, apiKeyField, orgRef, netIdRef, netNameRef, dialog, which) } }
