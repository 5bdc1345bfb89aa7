/*
 * Shows one flashcard as a fragment whose view has a front panel and a back panel, and flips
 * between them on each tap. The character, pinyin and translation live in fields with defaults.
 * The setters only store new values, and onCreateView or redraw copies them into the text views.
 * animation chooses which panel the out and in animators act on, tracks this in isBackVisible, and
 * rewrites the text shortly after a flip back to the front.
 */
package com.quarebex.chineseflashcards;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class Card extends Fragment {
    private View card;
    private LinearLayout cardFront;
    private LinearLayout cardBack;
    /**
     * Starts false, so the first tap always turns the front out and the back in.
     */
    boolean isBackVisible = false;
    private String character = "了";
    private String pinyin = "le";
    private String translation = "particle of completed action";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        card = inflater.inflate(R.layout.card, container, false);
        cardFront = card.findViewById(R.id.card_front);
        cardBack = card.findViewById(R.id.card_back);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animation();
            }
        });

        // Camera distance is in pixels, so scaling it by density keeps the flip's perspective the
        // same on every screen; for example, density 2 gives 16000.
        float scale = getResources().getDisplayMetrics().density;
        cardFront.setCameraDistance(8000 * scale);
        cardBack.setCameraDistance(8000 * scale);
        TextView word = card.findViewById(R.id.word);
        word.setText(character);
        TextView pinyinTV = card.findViewById(R.id.pinyin);
        pinyinTV.setText(pinyin);
        TextView translationTV = card.findViewById(R.id.translation);
        translationTV.setText(translation);

        return card;
    }

    void setCharacter(String character) {
        this.character = character;
    }

    void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    void setTranslation(String translation) {
        this.translation = translation;
    }

    /**
     * The animators are loaded fresh on each call, so each flip gets its own AnimatorSet pair, and
     * both start together on the panels that isBackVisible selects.
     */
    void animation() {
        AnimatorSet leftOut = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), R.animator.out_animation);
        AnimatorSet rightIn = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), R.animator.in_animation);

        if (!isBackVisible) {
            leftOut.setTarget(cardFront);
            rightIn.setTarget(cardBack);
            leftOut.start();
            rightIn.start();
            isBackVisible = true;
        } else {
            leftOut.setTarget(cardBack);
            rightIn.setTarget(cardFront);
            leftOut.start();
            rightIn.start();
            isBackVisible = false;
            // After a flip back to the front, the text is rewritten 125 ms later from the fields,
            // so values set while the back was showing reach the views without a call to redraw.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // View could have disappeared in the meantime
                    if (card == null) return;
                    TextView word = card.findViewById(R.id.word);
                    word.setText(character);
                    TextView pinyinTV = card.findViewById(R.id.pinyin);
                    pinyinTV.setText(pinyin);
                    TextView translationTV = card.findViewById(R.id.translation);
                    translationTV.setText(translation);
                }
            }, 125);
        }
    }

    void redraw() {
        // card is only assigned in onCreateView, so before the view exists this returns early and
        // the new values wait for onCreateView to show them.
        if (card == null) return;
        TextView word = card.findViewById(R.id.word);
        word.setText(character);
        TextView pinyinTV = card.findViewById(R.id.pinyin);
        pinyinTV.setText(pinyin);
        TextView translationTV = card.findViewById(R.id.translation);
        translationTV.setText(translation);
    }
}
