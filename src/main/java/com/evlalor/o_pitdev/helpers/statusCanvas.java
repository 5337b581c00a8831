/*
 * Draws a round polar target with a coloured dot placed by an angle and an azimuth given in
 * degrees. setAngleAzimuth stores both values as radians and picks the dot colour. onDraw reads
 * those fields, so new values appear on the next draw.
 */
package com.evlalor.o_pitdev.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class statusCanvas extends View {
    Paint circleOutline;
    Paint indicator;

    float azimuth;
    float angle;

    float azimuthRad;
    float angleRad;

    int centerX;
    int centerY;

    public statusCanvas(Context context) {
        super(context);

        circleOutline = new Paint();
        circleOutline.setColor(Color.parseColor("#000000"));
        circleOutline.setStrokeWidth(5);
        circleOutline.setFlags(Paint.ANTI_ALIAS_FLAG);

        indicator = new Paint();
        indicator.setStyle(Paint.Style.FILL);
        indicator.setFlags(Paint.ANTI_ALIAS_FLAG);

        setAngleAzimuth(0,0);

    }

    public void setAngleAzimuth(float angle, float azimuth){
        // Subtracting 90 makes azimuth 0 point up. For azimuth 0 the value is -90 degrees, which
        // gives cos 0 and sin -1, so the dot lands above centre. Azimuth 90 gives 0 radians and
        // puts the dot to the right.
        azimuthRad = (float) Math.toRadians(azimuth - 90);
        angleRad = (float) Math.toRadians(angle);

        // The dot sits sin(angle)*radius from centre, so angles 30 and 150 both land halfway out.
        // The colour separates angles over 90 (blue) from the rest (red).
        if(angle>90){
            indicator.setColor(Color.parseColor("#0000FF"));
        } else{
            indicator.setColor(Color.parseColor("#FF0000"));
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Style and width are reset here because later steps switch this shared paint to width 2
        // and FILL. Without the reset, the next outer circle would be drawn filled.
        circleOutline.setStyle(Paint.Style.STROKE);
        circleOutline.setStrokeWidth(5);
        super.onDraw(canvas);
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        final float radius = (float) (getWidth() / 2 * 0.9);

        // Draw the outer circle
        canvas.drawCircle(centerX, centerY, radius, circleOutline);

        circleOutline.setStrokeWidth(2);
        // Draw the circles
        for(int i = 10; i<90;i+=10) {
            // Ring i is drawn at sin(i)*radius. For example, i=30 gives 0.5*radius, which is where
            // a dot at angle 30 would sit.
            canvas.drawCircle(centerX, centerY, (float) Math.sin(Math.toRadians(i)) * radius, circleOutline);
        }
        circleOutline.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, (float) Math.sin(Math.toRadians(1)) * radius, circleOutline);

        // Draw the Indicator
        canvas.drawCircle((float) (getWidth()/2 + Math.sin(angleRad)*radius*Math.cos(azimuthRad)),
                    (float) (getHeight()/2 + Math.sin(angleRad)*radius*Math.sin(azimuthRad)),
                (float)(0.03*radius), indicator);
    }
}
