/*
 * Collects a subject and a message from two text fields and, when the button is pressed, hands
 * them to an email app through a chooser. If a field is empty it shows a toast naming it instead.
 * onCreate wires the toolbar and views once, and the click listener rereads both fields on every
 * press. Both the up arrow and the back key close the screen with finish().
 */
package com.braverex.vidmedia.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.braverex.vidmedia.R

class FeedbackActivity : AppCompatActivity() {

    /**
     * These two Editables and the two Strings below are assigned only inside the click listener,
     * so reading any of them before the first press throws.
     */
    private lateinit var editableMessage: Editable
    private lateinit var editableSubject: Editable
    private lateinit var feedbackMessage: TextInputEditText
    private lateinit var feedbackSubject: TextInputEditText
    private lateinit var message: String
    private lateinit var subject: String
    private lateinit var sendFeedback: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        /**
         * Initializing Topbar & Enable Back Navigation
         *
         */
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        sendFeedback = findViewById(R.id.send_feedback)
        feedbackSubject = findViewById(R.id.subject)
        feedbackMessage = findViewById(R.id.feedback)

        /**
         * Send Email With Feedback Message
         *
         */
        sendFeedback.setOnClickListener {
            editableMessage = feedbackMessage.editableText
            editableSubject = feedbackSubject.editableText

            subject = editableSubject.toString()
            message = editableMessage.toString()

            // Sending needs both fields non-empty. Otherwise the subject is checked first: with
            // subject "Hi" and an empty message the third branch shows the feedback toast, while
            // with both fields empty only the subject toast appears.
            if (subject.isNotEmpty() && message.isNotEmpty()) {
                // SENDTO together with the mailto: data set below limits matches to apps that
                // handle that scheme, and the address, subject and body travel as extras.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@feedback.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, message)
                intent.data = Uri.parse("mailto:")
                startActivity(Intent.createChooser(intent, "Choose an Email App"))
            } else if (subject.isEmpty()) {
                Toast.makeText(this, "Subject Is Empty", Toast.LENGTH_SHORT).show()
            } else if (message.isEmpty()) {
                Toast.makeText(this, "Please Write The Feedback", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Enable Back Button
     *
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }
}
