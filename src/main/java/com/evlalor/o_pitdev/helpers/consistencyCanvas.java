/*
 * Plots a top view of a blast: a dot marks the centre, then each hole with survey points goes to
 * drawTopView. There the scale comes from the hole's planned horizontal reach, length times the
 * sine of its angle, widened to the farthest survey point. The last survey point is then drawn as
 * a small red circle. Each hole gets its own scale, and the shared fields are overwritten hole by
 * hole.
 */
package com.evlalor.o_pitdev.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.deviation_xy;
import com.evlalor.o_pitdev.data_structures.blast.hole;

import java.util.ArrayList;

import org.apache.commons.math3.ml.distance.EuclideanDistance;

// view to do blast consistency
public class consistencyCanvas extends View {

    EuclideanDistance eD;
    ArrayList<deviation_xy> dataPoints;
    double t_hole;
    double r_hole;

    blast _blast;

    float angle;
    float roll;
    float roll_target;

    int centerX;
    int centerY;
    Paint circleOutline;
    Paint circleCenter;
    Paint indicator;
    Paint textPaint;
    Paint target;

    Paint circle_outline;
    Paint t_hole_paint;

    double newX;
    double newY;

    double maxDistance;

    // overload Constructor
    public consistencyCanvas(Context context, blast _blast) {
        super(context);
        // Must be non-null, since onDraw walks its holes on every frame.
        this._blast=_blast;

        circle_outline = new Paint();
        // Left at Paint defaults, so the centre dot is a filled black circle.
        t_hole_paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.WHITE);
        super.onDraw(canvas);

        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // draw t_hole


        canvas.drawCircle(centerX, centerY,10,t_hole_paint);

        for(hole _hole:_blast.holes){
            // drawTopView reads the last survey point, so holes without any are skipped.
            if(_hole.survey.size()>0){
                drawTopView(canvas,_hole);
            }
        }


    }


    void drawTopView(Canvas canvas,hole _hole){

        Paint casing = new Paint();
        casing.setStrokeWidth(2);
        casing.setStyle(Paint.Style.STROKE);
        casing.setFlags(Paint.ANTI_ALIAS_FLAG);
        casing.setColor(Color.parseColor("#ff0000"));


        float width = canvas.getWidth();
        float height = canvas.getHeight();
        float centerX = width / 2;
        float centerY = height / 2;
        float x_top_center=centerX;
        float y_top_center=centerY;

        dataPoints=_hole.survey;
        eD=new EuclideanDistance();


        // Length 20 at angle 30 gives 20 × 0.5 = 10 units of horizontal reach.
        maxDistance =  _hole.length* Math.sin(Math.toRadians(_hole.angle));
        t_hole=_hole.length* Math.sin(Math.toRadians(_hole.angle));


        // N
        newX = 0 * Math.cos(Math.toRadians(-_hole.azimuth)) - 1 * Math.sin(Math.toRadians(-_hole.azimuth));
        // Rotating (0,1) by minus the azimuth gives (sin azimuth, cos azimuth); azimuth 90 gives
        // (1, 0), which is then scaled by t_hole.
        newY = 0 * Math.sin(Math.toRadians(-_hole.azimuth)) + 1 * Math.cos(Math.toRadians(-_hole.azimuth));

        newX=newX*t_hole;
        newY=newY*t_hole;

        // largest distance of a survey point from the origin
        r_hole=0;
        // Starts at index 1, so the first survey point never widens r_hole or maxDistance.
        for(int i=1;i<dataPoints.size();i++){
            double x=dataPoints.get(i).X;
            double y=dataPoints.get(i).Y;
            double zeroPoint_pre[]={0,0};
            double zeroPoint_post[]={x,y};
            double r=eD.compute(zeroPoint_pre,zeroPoint_post);
            if(r_hole<r){
                r_hole=r;
            }
            if(r>maxDistance){
                maxDistance=r;
            }
        }

        // Fits maxDistance into 90% of half the width; with width 1000 and maxDistance 10 the
        // scale is 45 pixels per unit. With no reach at all, every point sits at the centre.
        double scale=maxDistance>0 ? (width/(float)maxDistance)/2*0.9F : 0;


        DashPathEffect dashPath = new DashPathEffect(new float[]{5, 2}, 1);
        // The last point's Y is negated below because screen Y grows downward, so a positive Y
        // plots above the centre.
        casing.setStrokeWidth(1);

        //draw last point
        canvas.drawCircle((float) ((dataPoints.get(dataPoints.size()-1).X*scale)+x_top_center),  (float) ((-dataPoints.get(dataPoints.size()-1).Y*scale)+y_top_center), 1, casing);
    }

}
