/*
 * Binds live comment cards into rows in one of two styles, fixed for the adapter's lifetime by the
 * constructor flag. Portrait rows recolour and embolden the text, while landscape rows tint the
 * card background. getItemViewType and onCreateViewHolder branch on the same flag, so the layout
 * and holder always match. BaseHolder fills in the nickname and content, and each subclass then
 * applies or undoes its highlight for fontBlue cards.
 */
package com.syrivik.student.comment

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.syrivik.student.R
import com.syrivik.student.model.card.live.LiveCommentCard
import com.syrivik.student.widet.recycler.RecyclerAdapter
import org.jetbrains.anko.find
import org.jetbrains.anko.textColor

@SuppressLint("SetTextI18n")
class CommentAdapter(
    private val mIsPortrait: Boolean
) : RecyclerAdapter<LiveCommentCard>() {

    /**
     * The layout resource id doubles as the view type. Because it depends only on mIsPortrait,
     * every row in one adapter shares a single type.
     */
    override fun getItemViewType(position: Int, data: LiveCommentCard): Int {
        return if (mIsPortrait) {
            R.layout.cell_zhuanti_teacher_portrait
        } else {
            R.layout.cell_zhuanti_teacher_land
        }
    }

    override fun onCreateViewHolder(root: View, viewType: Int): BaseHolder {
        return if (mIsPortrait) {
            PortraitHolder(root)
        } else {
            LandHolder(root)
        }
    }

    open inner class BaseHolder(
        itemView: View
    ): RecyclerAdapter.RecyclerViewHolder<LiveCommentCard>(itemView) {

        protected val tvNick = itemView.find<TextView>(R.id.tv_nick)
        protected val tvContent = itemView.find<TextView>(R.id.tv_content)

        override fun onBind(data: LiveCommentCard) {
            // Highlighted (fontBlue) cards show the bare nickname, and all others get a full-width
            // colon appended, so nick "Ann" becomes "Ann：".
            tvNick.text = if (data.fontBlue) {
                data.nick
            } else {
                "${data.nick}："
            }
            tvContent.text = data.content
        }
    }

    inner class PortraitHolder(
        itemView: View
    ): BaseHolder(itemView) {

        /**
         * The layout's original colour lists are captured once per holder. A recycled row that
         * last showed a highlighted card can then be put back to normal.
         */
        private val nickColors = tvNick.textColors
        private val contentColors = tvContent.textColors

        override fun onBind(data: LiveCommentCard) {
            super.onBind(data)
            if (data.fontBlue) {
                tvNick.textColor = Color.parseColor("#0078FF")
                tvContent.textColor = Color.parseColor("#253238")
                tvNick.paint.isFakeBoldText = true
                tvContent.paint.isFakeBoldText = true
            } else {
                // Holders are reused, so colours and boldness must be restored here. Skipping this
                // would leave later plain comments looking highlighted.
                tvNick.setTextColor(nickColors)
                tvContent.setTextColor(contentColors)
                tvNick.paint.isFakeBoldText = false
                tvContent.paint.isFakeBoldText = false
            }
        }
    }

    inner class LandHolder(
        itemView: View
    ): BaseHolder(itemView) {

        private val cardView = itemView.find<CardView>(R.id.cardView)
        /**
         * The default card background is saved before any bind, so plain cards can reset a tint
         * left by an earlier highlighted card.
         */
        private val cardColor = cardView.cardBackgroundColor

            override fun onBind(data: LiveCommentCard) {
                super.onBind(data)
                if (data.fontBlue) {
                    cardView.setCardBackgroundColor(Color.parseColor("#300078FF"))
                } else {
                    cardView.setCardBackgroundColor(cardColor)
                }
            }
        }
}
