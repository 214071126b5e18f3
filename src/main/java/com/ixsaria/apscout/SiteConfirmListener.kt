package com.ixsaria.apscout

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Passes the click and the same form fields to MainActivity.onControllerPicked. orgRef, kindRef, netIdRef
 * and netNameRef are read at click time, so later changes to them are picked up.
 */
class SiteConfirmListener(private val orgRef: Ref.ObjectRef<String>, private val orgs: List<Pair<String, String>>, private val kindRef: Ref.ObjectRef<String>, private val urlField: EditText, private val userField: EditText, private val passField: EditText, private val siteField: EditText, private val selfSignedBox: CheckBox, private val apiKeyField: EditText, private val netIdRef: Ref.ObjectRef<String>, private val netNameRef: Ref.ObjectRef<String>, private val activity: MainActivity, private val netLabel: TextView) : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface, which: Int) { activity.onControllerPicked(orgRef, orgs, kindRef, urlField, userField, passField, siteField, selfSignedBox, apiKeyField, netIdRef, netNameRef, netLabel, dialog, which) } }
