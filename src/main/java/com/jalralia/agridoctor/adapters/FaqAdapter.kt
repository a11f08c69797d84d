/*
 * Displays a read-only list of question and answer pairs, one row for each entry in the name list
 * of the model passed to the constructor. Each bind copies the entry's question and answer text
 * into the holder's two text views, which the holder finds once when it is created. Rows have no
 * click handling.
 */
package com.jalralia.agridoctor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalralia.agridoctor.R
import com.jalralia.agridoctor.activities.FaqActivity
import com.jalralia.agridoctor.models.FaqModel

class FaqAdapter : RecyclerView.Adapter<FaqAdapter.ViewHolder> {

    private val faqActivity : FaqActivity
    private val faqModel: FaqModel

    constructor(faqActivity: FaqActivity, faqModel: FaqModel) {
        this.faqActivity = faqActivity;
        this.faqModel = faqModel
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_faq, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // The count follows the model's list, so positions given to onBindViewHolder always index
        // into it.
        return faqModel.name.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val question = faqModel.name[position].question
        val answer = faqModel.name[position].answer

        // Both fields are set on every bind, so a recycled row never keeps text from an earlier
        // entry.
        holder.tvQuestion.text = question
        holder.tvAnswer.text = answer
    }

    class ViewHolder : RecyclerView.ViewHolder {

        var tvQuestion: TextView
        var tvAnswer: TextView

        constructor(itemView: View) : super(itemView) {

            tvQuestion = itemView.findViewById(R.id.tv_question)
            tvAnswer = itemView.findViewById(R.id.tv_answer)
        }
    }
}
