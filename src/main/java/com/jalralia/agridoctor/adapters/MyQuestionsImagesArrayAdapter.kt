package com.jalralia.agridoctor.adapters

import com.jalralia.agridoctor.activities.MyQuestionActivity
import com.jalralia.agridoctor.models.MyQuestionModel

/**
 * The image pager of one of the user's own questions, one page per image; a tap opens
 * FullImageViewActivity.
 */
class MyQuestionsImagesArrayAdapter(
    context: MyQuestionActivity,
    result: MyQuestionModel.Result,
    strQuestionId: String
) : ImagesArrayListAdapter(context, result.images.map { it.filename }, strQuestionId)
