/*
 * Draws a circular roll gauge that is live only while the stored angle lies between 88 and 92
 * degrees. Outside that window it paints a grey outline with dashes instead of numbers.
 * setRollandAngle and setTarget only store fields; onDraw reads them to paint a ring with a black
 * tick at the target and a green or red wedge swept from twelve o'clock by the roll.
 */
package com.evlalor.o_pitdev.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

// view showing roll and angle for calibration
public class calibrationCanvas extends View {

    float angle;
    float roll;
    /**
     * Stays 0 until setTarget is called, so by default the tick and the green band sit at the top
     * of the dial.
     */
    float roll_target;

    int centerX;
    int centerY;
    Paint circleOutline;
    Paint circleCenter;
    Paint indicator;
    Paint textPaint;
    Paint target;


    // Constructor
    public calibrationCanvas(Context context) {
        super(context);

        circleOutline = new Paint();
        circleOutline.setColor(Color.parseColor("#000000"));
        circleOutline.setStrokeWidth(5);
        circleOutline.setFlags(Paint.ANTI_ALIAS_FLAG);

        textPaint = new Paint();

        textPaint.setColor(Color.parseColor("#000000"));
        textPaint.setTextSize(50);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        circleCenter = new Paint();
        circleCenter.setColor(Color.parseColor("#ffffff"));
        circleCenter.setStyle(Paint.Style.FILL);
        circleCenter.setFlags(Paint.ANTI_ALIAS_FLAG);

        indicator = new Paint();
        indicator.setStyle(Paint.Style.FILL);
        indicator.setFlags(Paint.ANTI_ALIAS_FLAG);

        target = new Paint();
        target.setStyle(Paint.Style.FILL);
        target.setFlags(Paint.ANTI_ALIAS_FLAG);

        setRollandAngle(0F, 0F); // initial setup
    }

    // update angle and roll
    public void setRollandAngle(float roll, float angle) {
        this.roll = roll;
        this.angle = angle;
    }

    public void setTarget(float target){
        roll_target=target;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The live branch turns outline and text black, so both go back to grey at the start of
        // every frame; otherwise a grey frame after a live one would stay black.
        circleOutline.setStyle(Paint.Style.STROKE);
        circleOutline.setColor(Color.parseColor("#cecece"));
        textPaint.setColor(Color.parseColor("#cecece"));

        canvas.drawColor(Color.WHITE);

        super.onDraw(canvas);
        //Get center of circle
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;


        // Both 88 and 92 count as live: angle 90 is drawn in full, while 87.9 or 92.1 gets the
        // grey state.
        if (angle < 88 || angle > 92) {
            float radius = (float) (getWidth() / 2 * 0.9);
            canvas.drawCircle(centerX, centerY, radius, circleOutline);
            circleOutline.setStrokeWidth(2);


            textPaint.setTextSize(50);
            canvas.drawText("---", centerX, centerY - 40, textPaint);
            textPaint.setTextSize(20);
            canvas.drawText("Roll", centerX, centerY - 90, textPaint);

            textPaint.setTextSize(50);
            canvas.drawText("---", centerX, centerY + 70, textPaint);
            textPaint.setTextSize(20);
            canvas.drawText("Angle", centerX, centerY + 20, textPaint);
        } else {
            float radius = (float) (getWidth() / 2 * 0.9);

            //draw the outer circle
            circleOutline.setColor(Color.parseColor("#000000"));
            textPaint.setColor(Color.parseColor("#000000"));
            canvas.drawCircle(centerX, centerY, radius, circleOutline);
            circleOutline.setStrokeWidth(2); //set the stroke back to normal
            // With width 1000 the outline has radius 450, the arcs 460 and the white disc 440.
            // Once the disc covers the wedge centres, only a 20-pixel band of each wedge shows
            // around the outline.
            float arc_radius = (float) (getWidth() / 2 * 0.92);

            // draw roll angle arc
            RectF rectf = new RectF(centerX - arc_radius, centerY - arc_radius, centerX + arc_radius, centerY + arc_radius);
            indicator.setColor(Color.parseColor("#000000"));


            // Canvas angles run clockwise from three o'clock, so 270 is twelve o'clock; with
            // target 10 this one-degree wedge spans 279.5 to 280.5.
            canvas.drawArc(rectf, 270 + roll_target - 0.5F, 1, true, indicator);

            // Both bounds are exclusive: with target 10, a roll of 10.4 is green and 10.5 is red.
            if(roll<roll_target+0.5&&roll>roll_target-0.5){
                indicator.setColor(Color.parseColor("#00FF00")); // green
            }
            else{
                indicator.setColor(Color.parseColor("#FF0000")); // red
            }




            // Sweeps roll degrees from the top, clockwise when positive and anticlockwise when
            // negative. It is painted after the tick, so it covers the tick where they overlap.
            canvas.drawArc(rectf, 270, roll, true, indicator);



            float radius2 = (float) (getWidth() / 2 * 0.88);


            // draw inner white circle
            canvas.drawCircle(centerX, centerY, radius2, circleCenter);


            textPaint.setTextSize(50);
            canvas.drawText(String.valueOf(roll), centerX, centerY - 40, textPaint);
            textPaint.setTextSize(20);
            canvas.drawText("Roll", centerX, centerY - 90, textPaint);

            textPaint.setTextSize(50);
            canvas.drawText(String.valueOf(angle), centerX, centerY + 70, textPaint);
            textPaint.setTextSize(20);
            canvas.drawText("Angle", centerX, centerY + 20, textPaint);
        }
    }
}
