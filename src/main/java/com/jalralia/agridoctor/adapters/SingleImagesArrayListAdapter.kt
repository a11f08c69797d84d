package com.jalralia.agridoctor.adapters

import com.jalralia.agridoctor.activities.SingleQuestionActivity
import com.jalralia.agridoctor.models.SingleQuestionModel

/**
 * The image pager of the question SingleQuestionActivity shows, one page per image; a tap opens
 * FullImageViewActivity.
 */
class SingleImagesArrayListAdapter(
    context: SingleQuestionActivity,
    result: SingleQuestionModel.Result,
    strQuestionId: String
) : ImagesArrayListAdapter(context, result.images.map { it.filename }, strQuestionId)
