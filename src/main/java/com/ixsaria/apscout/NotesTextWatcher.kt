/*
 * Copies edited notes into the active site and debounces saving. Each change cancels the pending
 * activity.saveNotes and posts it again 800 ms later, so the save runs only after typing pauses.
 */
package com.ixsaria.apscout

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * When Demo.on is true, edits are neither stored nor saved.
 */
class NotesTextWatcher(private val notesField: EditText, private val activity: MainActivity) : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {} override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {} override fun afterTextChanged(s: Editable?) { if (!Demo.on) { Sites.active.notes = s.toString(); notesField.handler.removeCallbacks(activity.saveNotes); notesField.handler.postDelayed(activity.saveNotes, 800L) } } }
