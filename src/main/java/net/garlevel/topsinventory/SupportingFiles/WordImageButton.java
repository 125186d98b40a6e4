package net.garlevel.topsinventory.SupportingFiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import net.garlevel.topsinventory.R;

/**
 * An image button whose art is a plain placeholder: it writes its content description, in white
 * on a grey strip along its bottom edge, so the button shows a word and hides with it.
 */
public class WordImageButton extends AppCompatImageButton {

    private final Paint mStripPaint = new Paint();
    private final Paint mWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStripPaint.setColor(ContextCompat.getColor(context, R.color.COLOR_TXI_GREY));
        mWordPaint.setColor(ContextCompat.getColor(context, R.color.COLOR_TXI_WHITE));
        mWordPaint.setTextAlign(Paint.Align.CENTER);
        mWordPaint.setFakeBoldText(true);
        mWordPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = mWordPaint.getTextSize();
        canvas.drawRect(0, getHeight() - size * 1.5f, getWidth(), getHeight(), mStripPaint);
        canvas.drawText(String.valueOf(getContentDescription()), getWidth() / 2f, getHeight() - size * 0.4f, mWordPaint);
    }
}
