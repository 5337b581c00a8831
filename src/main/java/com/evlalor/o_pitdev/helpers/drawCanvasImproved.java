/*
 * Custom Android view that plots a surveyed drill hole against its planned straight line in one of
 * three layouts chosen by the view field: side, back, or a bulls-eye plan with north up. On every
 * draw, setup() first rereads the hole's survey list and derives the largest horizontal reach. The
 * chosen layout then computes a pixels-per-unit scaleFactor, draws a metre or five-foot grid
 * through drawGrid, the planned hole in blue and the surveyed path in red. The side and back
 * layouts pack the survey points plus the toe from mathvini into stepMatrix, project them with
 * mathvini, and add a small radar dial in the top-right corner. The Paint fields are shared and
 * recoloured mid-draw, so each step sets the colour and width it needs before using them.
 */
package com.evlalor.o_pitdev.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evlalor.o_pitdev.data_structures.blast.deviation_xy;
import com.evlalor.o_pitdev.data_structures.blast.hole;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.ml.distance.EuclideanDistance;

public class drawCanvasImproved extends View{

    /**
     * Pixels per world unit for the current frame; onDraw, drawSideView and drawBackView each
     * overwrite it, and drawGrid and every point mapping read it.
     */
    float scaleFactor = 0;
    Context activityContext;
    Paint circle_outline,deviation,t_hole_paint,text,grid,radar;
    EuclideanDistance eD;
    ArrayList<deviation_xy> dataPoints;
    /**
     * Passed to mathvini's projections and picks the radar view-line colour: 1 red, 2 blue, 3
     * grey, any other value leaves it black.
     */
    public int projectionType;
    int centerX,centerY;
    float lastFocusX;
    float lastFocusY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    Matrix startMatrix;
    Matrix drawMatrix;
    /**
     * One row per survey point in survey order, plus a final row for the toe; rebuilt by
     * drawSideView, drawBackView and getResume.
     */
    double[][] stepMatrix;
    mathvini mVini;

    double maxDistance;
    DecimalFormat df ;
    /**
     * Selects what onDraw paints: 0 side layout, 1 back layout, 2 bulls-eye; any other value draws
     * nothing after super.onDraw.
     */
    public int view=0;

    /**
     * Keeps the hole and context, builds the shared Paints once, and calls setup() so dataPoints
     * and maxDistance exist before the first draw.
     */
    public drawCanvasImproved(Context context, hole mHole) {
        super(context);
        this.mHole = mHole;
        activityContext=context;
        // At most one decimal place: 32.81 prints as 32.8 and 5.0 as 5.
        df = new DecimalFormat("0.#");




        circle_outline =  new Paint();
        deviation =  new Paint();
        t_hole_paint =  new Paint();
        text =  new Paint();
        grid = new Paint();
        radar =new Paint();


        deviation.setStrokeWidth(8);
        deviation.setStyle(Paint.Style.STROKE);

        t_hole_paint.setStrokeWidth(4);
        t_hole_paint.setStyle(Paint.Style.STROKE);

        circle_outline.setStyle(Paint.Style.STROKE);

        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(2);

        radar.setFlags(Paint.ANTI_ALIAS_FLAG);
        t_hole_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        deviation.setFlags(Paint.ANTI_ALIAS_FLAG);
        circle_outline.setFlags(Paint.ANTI_ALIAS_FLAG);

        t_hole_paint.setColor(Color.parseColor("#0000ff"));
        grid.setColor(Color.parseColor("#cecece"));
        circle_outline.setColor(Color.parseColor("#000000"));
        deviation.setColor(Color.parseColor("#ff0000"));
        text.setColor(Color.parseColor("#000000"));
        text.setFlags(Paint.ANTI_ALIAS_FLAG);
        grid.setFlags(Paint.ANTI_ALIAS_FLAG);

        setup();



    }
    public hole mHole;
    double t_hole;
    double newX,newY;
    /**
     * Derives the planned horizontal reach length*sin(angle), with angle in degrees, and the
     * planned toe direction, then widens maxDistance to the survey point farthest from the origin
     * in X/Y. Example: length 20 and angle 30 give 10; a survey point at (6, 9) lies about 10.8
     * away and becomes maxDistance.
     */
    public void setup(){
        // Same list object as the hole's survey, so changes to that list show on the next draw.
        dataPoints = mHole.survey;
        eD = new EuclideanDistance();
        maxDistance = (mHole.length*Math.sin(Math.toRadians(mHole.angle)));
        t_hole = (mHole.length*Math.sin(Math.toRadians(mHole.angle)));
        // Rotates the unit north vector (0,1) by -azimuth, which gives (sin az, cos az): azimuth 0
        // yields (0,1) and 90 yields (1,0).
        newX = 0*Math.cos(Math.toRadians(-mHole.azimuth)) - 1*Math.sin(Math.toRadians(-mHole.azimuth));
        newY = 0*Math.sin(Math.toRadians(-mHole.azimuth)) + 1*Math.cos(Math.toRadians(-mHole.azimuth));
        newX = newX*t_hole;
        newY = newY*t_hole;
        mVini = new mathvini();

        // Starts at index 1, so the first survey point never raises maxDistance.
        for(int i=1;i<dataPoints.size();i++){
            double[] point1 = {0,0};
            double[] point2 = {dataPoints.get(i).X,dataPoints.get(i).Y};
            double distance = eD.compute(point1, point2);
            if(distance>maxDistance){
                maxDistance = distance;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer halves of the view size; every layout offsets its points from this centre.
        centerX = getWidth()/2;
        centerY = getHeight()/2;
        // Bulls-eye scale: the larger of the planned horizontal reach and the farthest survey
        // point maps to 95% of half the width. Example: width 1000 and maxDistance 10 give
        // 500/10*0.95 = 47.5 px per unit. The side and back views overwrite this value with their
        // own fit before drawing, and the bulls-eye takes it again once setup() has grown the reach.
        scaleFactor = (float)(centerX)/(float) maxDistance*0.95f;
        // The matrices are copied only on the first draw, so later draws keep the first values.
        if(drawMatrix==null){
            drawMatrix = new Matrix(getMatrix());
            startMatrix = new Matrix(getMatrix());
        }
        switch (view) {
            case 0:
                // setup() runs each frame, so maxDistance is recomputed from the hole and the 1 m
                // floor set in the bulls-eye branch does not carry over.
                setup();
                drawSideView(canvas);
                // Scale 4 and margin 2 are in units of one percent of the height; true makes the
                // radar draw its side-view line.
                drawRadar(canvas, 4,2,true);
                break;
            case 1:
                setup();
                drawBackView(canvas);
                drawRadar(canvas, 4,2,false);
                break;
            case 2:
                setup();
                // A hole with no reach at all, vertical and surveyed straight down, gets a 1 m
                // bulls-eye with its points at the centre.
                if (maxDistance == 0) maxDistance = 1;
                scaleFactor = (float)(centerX)/(float) maxDistance*0.95f;
                drawBullsEye(canvas);
                break;
        }

    }

    /**
     * Draws a small dial: a white disc with a black ring and four ticks, a camera glyph from
     * mathvini's getViewCam, and one coloured line from the centre. unitP is one percent of the
     * height taken with integer division, so a 1050 px tall view gives 10. With scale 4 and margin
     * 2 that puts the centre 60 px from the right and top edges, with a 40 px radius.
     */
    void drawRadar(Canvas canvas, int scale, int margin, boolean side){
        float unitP = getHeight()/100;


        //white background on radar
        radar.setStyle(Paint.Style.FILL);
        radar.setColor(Color.parseColor("#ffffff"));
        // Filled first and stroked after, so the ring lies on top of the white disc, which covers
        // the grid beneath it.
        canvas.drawCircle(getWidth()-unitP*margin-scale*unitP,0+unitP*margin+scale*unitP, scale*unitP,radar);

        radar.setStyle(Paint.Style.STROKE);
        radar.setColor(Color.parseColor("#000000"));
        canvas.drawCircle(getWidth()-unitP*margin-scale*unitP,0+unitP*margin+scale*unitP, scale*unitP,radar);
        //tick marks at the four sides of the circle
        canvas.drawLine(getWidth()-unitP*margin-scale*unitP,0+unitP*margin+scale*unitP-scale*unitP-unitP/2,getWidth()-unitP*margin-scale*unitP,0+unitP*margin+scale*unitP-scale*unitP+unitP/2,radar);
        canvas.drawLine(getWidth()-unitP*margin-scale*unitP,0+unitP*margin+scale*unitP+scale*unitP-unitP/2,getWidth()-unitP*margin-scale*unitP,0+unitP*margin+scale*unitP+scale*unitP+unitP/2,radar);
        canvas.drawLine(getWidth()-unitP*margin-scale*unitP+scale*unitP-unitP/2,0+unitP*margin+scale*unitP,getWidth()-unitP*margin-scale*unitP+scale*unitP+unitP/2,0+unitP*margin+scale*unitP,radar);
        canvas.drawLine(getWidth()-unitP*margin-scale*unitP-scale*unitP-unitP/2,0+unitP*margin+scale*unitP,getWidth()-unitP*margin-scale*unitP-scale*unitP+unitP/2,0+unitP*margin+scale*unitP,radar);



        //camera symbol and view direction from the radar center
        double[] camera = new double[]{getWidth()-unitP*margin-scale*unitP,0+unitP*margin+scale*unitP,0};


        // The result must hold at least six points: rows 0 to 3 form the glyph's three strokes,
        // and rows 4 and 5 are the end points of the side and back view lines.
        double[][] t = mVini.getViewCam(camera,scale*unitP);

        radar.setColor(Color.parseColor("#000000"));
        canvas.drawLine((float)t[0][0],(float)t[0][1],(float)t[1][0],(float)t[1][1],radar);
        canvas.drawLine((float)t[1][0],(float)t[1][1],(float)t[2][0],(float)t[2][1],radar);
        canvas.drawLine((float)t[1][0],(float)t[1][1],(float)t[3][0],(float)t[3][1],radar);
        // A projectionType outside 1 to 3 keeps the black set just above.
        switch (projectionType){
            case 1:
                radar.setColor(Color.parseColor("#ff0000"));
                break;
            case 2:
                radar.setColor(Color.parseColor("#0000ff"));
                break;
            case 3:
                radar.setColor(Color.parseColor("#999999"));
                break;
        }
        if(side)
            canvas.drawLine((float)camera[0],(float)camera[1],(float)t[4][0],(float)t[4][1],radar);
        else
            canvas.drawLine((float)camera[0],(float)camera[1],(float)t[5][0],(float)t[5][1],radar);

    }


    /**
     * Fits the X/Y bounding box of rows 0 to survey.size() of mA into the view, so mA needs
     * survey.size()+1 rows. It keeps the smaller axis factor so both axes fit, then shrinks by 5%
     * steps, at most ten, while either extent exceeds 95% of its side. Example: a 1000x2000 px
     * view and a 10x10 box give factors 100 and 200, so 100 is kept. A zero range makes that axis
     * factor infinite, so the other axis wins.
     */
    void calculateScaleFactor(double[][] mA,Canvas canvas) {
        double minY, minX, maxY, maxX;
        minX = mA[0][0];
        maxX = mA[0][0];
        minY = mA[0][1];
        maxY = mA[0][1];

        for (int i = 0; i <= mHole.survey.size(); i++) {
            if (mA[i][0] < minX) {
                minX = mA[i][0];
            }
            if (mA[i][0] > maxX) {
                maxX = mA[i][0];
            }
            if (mA[i][1] < minY) {
                minY = mA[i][1];
            }
            if (mA[i][1] > maxY) {
                maxY = mA[i][1];
            }

        }


        double factorY = (getHeight()) / (maxY - minY);
        double factorX = (getWidth()) / (maxX - minX);
        if(factorX<factorY){
            scaleFactor = (float)factorX;
        }else{
            scaleFactor = (float)factorY;
        }

        for(int i=0;scaleFactor*(maxX-minX)>getWidth()*0.95&&i<10;i++){
            scaleFactor=(float)(scaleFactor*0.95);
        }
        for(int i=0;scaleFactor*(maxY-minY)>getHeight()*0.95&&i<10;i++){
            scaleFactor=(float)(scaleFactor*0.95);
        }


    }

    /**
     * Builds stepMatrix from the survey plus the toe, projects it with getPointsSideView, fits and
     * centres the projected box, then draws the grid, the planned line from the first row to the
     * toe, and the surveyed path. The projection has to return survey.size()+1 rows in the same
     * order, because the loops and the toe lookup index them directly.
     */
    void drawSideView(Canvas canvas){
        stepMatrix = new double[mHole.survey.size()+1][3];
        double[] toe = mVini.getToePosition(mHole.length,mHole.angle,mHole.azimuth);
        // The toe takes the last row, so rows 0 to n-1 stay the surveyed path.
        stepMatrix[mHole.survey.size()]=toe;
        for(int i=0;i<mHole.survey.size();i++){
            stepMatrix[i][0]=mHole.survey.get(i).X;
            stepMatrix[i][1]=mHole.survey.get(i).Y;
            stepMatrix[i][2]=mHole.survey.get(i).Z;
        }




        stepMatrix = mVini.getPointsSideView(stepMatrix,projectionType);




        double min, max, minY, maxY;
        min = stepMatrix[0][0];
        max = stepMatrix[0][0];
        minY = stepMatrix[0][1];
        maxY = stepMatrix[0][1];
        for (int i = 0; i <= mHole.survey.size(); i++) {
            if (stepMatrix[i][0] < min) {
                min = stepMatrix[i][0];
            }
            if (stepMatrix[i][0] > max) {
                max = stepMatrix[i][0];
            }
            if (stepMatrix[i][1] < minY) {
                minY = stepMatrix[i][1];
            }
            if (stepMatrix[i][1] > maxY) {
                maxY = stepMatrix[i][1];
            }
        }
        double midX,midY;
        // Box centre; subtracting it puts the middle of the drawing at the view centre.
        midX = (max+min)/2;
        midY = (maxY+minY)/2;
        double scaleFactorY = (getHeight()) / (maxY - minY);
        double scaleFactorX = (getWidth()) / (max - min);



        if (scaleFactorX < scaleFactorY)
            scaleFactor = (float) scaleFactorX;
        else
            scaleFactor = (float) scaleFactorY;
        // Leaves a margin: a 20 unit span on a 1000 px axis gets 50 px per unit, then 40, filling
        // 800 px with 100 px on each side.
        scaleFactor=(float)(scaleFactor*0.8);
        for(int i=0;scaleFactor*(max-min)>getWidth()*0.99&&i<10;i++){
            scaleFactor=(float)(scaleFactor*0.9);
        }
        for(int i=0;scaleFactor*(maxY-minY)>getHeight()*0.99&&i<10;i++){
            scaleFactor=(float)(scaleFactor*0.9);
        }

        // true draws the zero lines darker and, when the centre is off the origin, adds depth
        // labels.
        drawGrid(canvas,midX,midY,true,mHole.imperial);
        // Recolouring the shared Paint leaves it red at 6 px after this method, and drawBullsEye
        // inherits that.
        deviation.setColor(Color.parseColor("#0000ff"));
        deviation.setStrokeWidth(4);
        //draw planned hole
        canvas.drawLine((float)(stepMatrix[0][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[0][1]-midY)*scaleFactor+centerY,(float)(stepMatrix[mHole.survey.size()][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[mHole.survey.size()][1]-midY)*scaleFactor+centerY,deviation);

        deviation.setColor(Color.parseColor("#ff0000"));
        deviation.setStrokeWidth(6);


        // Mapping: screen x = (x-midX)*scaleFactor+centerX and screen y =
        // centerY-(y-midY)*scaleFactor, where the minus flips Y because canvas Y grows downward.
        // The first point gets its circle here because the loop starts at index 1.
        canvas.drawCircle((float)(stepMatrix[0][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[0][1]-midY)*scaleFactor+centerY,5, deviation);
        // Each step draws point o and its segment back to o-1; the toe row is never part of the
        // path.
        for(int o =1;o<mHole.survey.size();o++){
            canvas.drawCircle((float)(stepMatrix[o][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[o][1]-midY)*scaleFactor+centerY,5, deviation);
            canvas.drawLine((float)(stepMatrix[o][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[o][1]-midY)*scaleFactor+centerY,(float)(stepMatrix[o-1][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[o-1][1]-midY)*scaleFactor+centerY,deviation);
        }
    }

    /**
     * Builds the same survey-plus-toe matrix as the drawing methods, without projection, and
     * writes mathvini's getDifferences result to the debug log; it draws nothing but does replace
     * stepMatrix.
     */
    public void getResume() {
        stepMatrix = new double[mHole.survey.size()+1][3];
        double[] toe = mVini.getToePosition(mHole.length,mHole.angle,mHole.azimuth);
        stepMatrix[mHole.survey.size()]=toe;
        for(int i=0;i<mHole.survey.size();i++){
            stepMatrix[i][0]=mHole.survey.get(i).X;
            stepMatrix[i][1]=mHole.survey.get(i).Y;
            stepMatrix[i][2]=mHole.survey.get(i).Z;
        }
        Log.d("Arrays",Arrays.deepToString(mVini.getDifferences(stepMatrix)));


    }
    /**
     * Same pipeline as drawSideView with getPointsBackView as the projection; the fitting and
     * drawing steps repeat drawSideView's line for line.
     */
    void drawBackView(Canvas canvas){
        stepMatrix = new double[mHole.survey.size()+1][3];
        double[] toe = mVini.getToePosition(mHole.length,mHole.angle,mHole.azimuth);
        stepMatrix[mHole.survey.size()]=toe;
        for(int i=0;i<mHole.survey.size();i++){
            stepMatrix[i][0]=mHole.survey.get(i).X;
            stepMatrix[i][1]=mHole.survey.get(i).Y;
            stepMatrix[i][2]=mHole.survey.get(i).Z;
        }


        stepMatrix = mVini.getPointsBackView(stepMatrix,projectionType);


        double min, max, minY, maxY;
        min = stepMatrix[0][0];
        max = stepMatrix[0][0];
        minY = stepMatrix[0][1];
        maxY = stepMatrix[0][1];
        for (int i = 0; i <= mHole.survey.size(); i++) {
            if (stepMatrix[i][0] < min) {
                min = stepMatrix[i][0];
            }
            if (stepMatrix[i][0] > max) {
                max = stepMatrix[i][0];
            }
            if (stepMatrix[i][1] < minY) {
                minY = stepMatrix[i][1];
            }
            if (stepMatrix[i][1] > maxY) {
                maxY = stepMatrix[i][1];
            }
        }
        double midX,midY;
        midX = (max+min)/2;
        midY = (maxY+minY)/2;
        double scaleFactorY = (getHeight()) / (maxY - minY);
        double scaleFactorX = (getWidth()) / (max - min);
        if (scaleFactorX < scaleFactorY)
            scaleFactor = (float) scaleFactorX;
        else
            scaleFactor = (float) scaleFactorY;
        scaleFactor=(float)(scaleFactor*0.8);
        for(int i=0;scaleFactor*(max-min)>getWidth()*0.99&&i<10;i++){
            scaleFactor=(float)(scaleFactor*0.9);
        }
        for(int i=0;scaleFactor*(maxY-minY)>getHeight()*0.99&&i<10;i++){
            scaleFactor=(float)(scaleFactor*0.9);
        }

        drawGrid(canvas,midX,midY,true,mHole.imperial);
        deviation.setColor(Color.parseColor("#0000ff"));
        deviation.setStrokeWidth(4);
        //draw planned hole
        canvas.drawLine((float)(stepMatrix[0][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[0][1]-midY)*scaleFactor+centerY,(float)(stepMatrix[mHole.survey.size()][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[mHole.survey.size()][1]-midY)*scaleFactor+centerY,deviation);

        deviation.setColor(Color.parseColor("#ff0000"));
        deviation.setStrokeWidth(6);


        canvas.drawCircle((float)(stepMatrix[0][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[0][1]-midY)*scaleFactor+centerY,5, deviation);
        for(int o =1;o<mHole.survey.size();o++){
            canvas.drawCircle((float)(stepMatrix[o][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[o][1]-midY)*scaleFactor+centerY,5, deviation);
            canvas.drawLine((float)(stepMatrix[o][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[o][1]-midY)*scaleFactor+centerY,(float)(stepMatrix[o-1][0]-midX)*scaleFactor+centerX,-(float)(stepMatrix[o-1][1]-midY)*scaleFactor+centerY,deviation);
        }

    }

    /**
     * Draws one horizontal and one vertical line per grid step, 1 m or 1.524 m (5 ft) when
     * imperial, placed so they meet the points as the layouts map them; midX and midY must be the
     * centre the caller subtracts. Line counts are floor(height/scaleFactor) and
     * floor(width/scaleFactor) on each side of zero, so 1000 px at 40 px per unit gives 25 lines
     * per side.
     */
    void drawGrid(Canvas canvas, double midX, double midY, boolean text1, boolean imperial){

        // Horizontal line o lies at world Y = -o steps because the layouts flip Y, so o = 0 is
        // world Y zero.
        int max_x = (int)Math.floor(getHeight()/scaleFactor);
        int min_y = -max_x;
        for(int o = min_y;o<=max_x;o++){
            // With text1 the zero line is drawn black at 3 px; every other line resets the shared
            // Paint to grey at 2 px.
            if(o==0 && text1){
                grid.setStrokeWidth(3);
                grid.setColor(Color.parseColor("#000000"));
            }else{
                grid.setStrokeWidth(2);
                grid.setColor(Color.parseColor("#cecece"));
            }
            //imperial grid spacing is 5 ft (1.524 m)
            if(imperial){
                canvas.drawLine(0,(float)(centerY+scaleFactor*(midY))+o*scaleFactor*1.524f ,getWidth(),(float)(centerY+scaleFactor*(midY))+o*scaleFactor*1.524f,grid);
            }else{
                canvas.drawLine(0,(float)(centerY+scaleFactor*(midY))+o*scaleFactor ,getWidth(),(float)(centerY+scaleFactor*(midY))+o*scaleFactor,grid);
            }

        }
        // Vertical line o lies at world X = o steps, with the same spacing rule.
        int max_y = (int)Math.floor(getWidth()/scaleFactor);
        int min_x = -max_y;

        for(int o=min_x;o<=max_y;o++){
            if(o==0 && text1){
                grid.setStrokeWidth(3);
                grid.setColor(Color.parseColor("#000000"));
            }else{
                grid.setStrokeWidth(2);
                grid.setColor(Color.parseColor("#cecece"));
            }
            if(imperial){
                canvas.drawLine((float)(centerX-scaleFactor*(midX))+o*scaleFactor*1.524f,0 ,o*scaleFactor*1.524f+(float)(centerX-scaleFactor*(midX)),getHeight(),grid);
            }else{
                canvas.drawLine((float)(centerX-scaleFactor*(midX))+o*scaleFactor,0 ,o*scaleFactor+(float)(centerX-scaleFactor*(midX)),getHeight(),grid);
            }

        }


        // Labels appear only when the centre is off the origin; drawBullsEye passes 0,0, so it
        // never gets them.
        if(midX!=0||midY!=0) {
            text.setTextSize(30);
            text.setTextAlign(Paint.Align.RIGHT);
            Rect textBounds2 = new Rect();
            // Measures only the first character; half its height is added to each baseline so
            // labels sit centred on their lines.
            text.getTextBounds("000", 0, 1, textBounds2);
            float h2 = Math.abs(textBounds2.height())/2;
            Paint labelBand = new Paint();
            labelBand.setColor(Color.parseColor("#eeeeee"));
            labelBand.setStyle(Paint.Style.FILL);
            // A 70 px band down the left edge behind the right-aligned labels at x = 55.
            canvas.drawRect(0,0,70,getHeight(),labelBand);
            for (int o = min_y; o <= max_x; o++) {

                // Labels use absolute values, so o = -3 reads 3 m, or 15 ft; this branch follows
                // mHole.imperial rather than the imperial argument.
                if (mHole.imperial) {
                    canvas.drawText(String.valueOf(Math.abs(o * 5)), 55, (float) (centerY + scaleFactor * (midY) + o * scaleFactor * 1.524f + h2), text);
                } else
                    canvas.drawText(String.valueOf(Math.abs(o)), 55, (float) (centerY + scaleFactor * (midY) + o * scaleFactor + h2), text);
            }
        }

    }



    /**
     * Plans the hole around the origin at the view centre: a grid without labels, the planned
     * line, the surveyed X/Y path, range rings at maxDistance and half of it with labels, and an N
     * above the outer ring. Example: length 20, angle 30 and azimuth 90 give t_hole 10 and a
     * planned line ending 10 units right of centre.
     */
    void drawBullsEye(Canvas canvas){
        t_hole = (mHole.length*Math.sin(Math.toRadians(mHole.angle)));
        newX = 0*Math.cos(Math.toRadians(-mHole.azimuth)) - 1*Math.sin(Math.toRadians(-mHole.azimuth));
        newY = 0*Math.sin(Math.toRadians(-mHole.azimuth)) + 1*Math.cos(Math.toRadians(-mHole.azimuth));
        newX = newX*t_hole;
        newY = newY*t_hole;


        drawGrid(canvas, 0,0,false,mHole.imperial);
        //draw planned hole

        canvas.drawLine(0*scaleFactor+centerX,0*scaleFactor+centerY,(float)newX*scaleFactor+centerX,-(float)newY*scaleFactor+centerY,t_hole_paint);

        // The path uses the deviation Paint as earlier draws left it: red at 8 px on a fresh view,
        // 6 px once a side or back layout has been drawn.
        for(int o =1;o<dataPoints.size();o++){

            canvas.drawLine(dataPoints.get(o).X*scaleFactor+centerX,-dataPoints.get(o).Y*scaleFactor+centerY,dataPoints.get(o-1).X*scaleFactor+centerX,-dataPoints.get(o-1).Y*scaleFactor+centerY,deviation);
        }
        circle_outline.setStrokeWidth(2);
        //draw the circle
        canvas.drawCircle(centerX,centerY,(float)(maxDistance*scaleFactor)/2,circle_outline);
        // Thick outer ring; the width goes back to 2 before the inner ring on the next draw.
        circle_outline.setStrokeWidth(8);
        canvas.drawCircle(centerX,centerY,(float)maxDistance*scaleFactor,circle_outline);
        text.setTextSize(30);
        text.setTextAlign(Paint.Align.RIGHT);
        if(mHole.imperial){
            // 3.28083 converts metres to feet, so maxDistance 10 prints 32.8 ft on the outer ring
            // and 16.4 ft on the inner, each right-aligned 20 px inside its ring's right edge.
            canvas.drawText(df.format(maxDistance*3.28083)+" ft",centerX+(float)maxDistance*scaleFactor-20,centerY,text);
            canvas.drawText(df.format((maxDistance*3.28083)/2)+" ft",centerX+(float)((maxDistance*scaleFactor))/2-20,centerY,text);
        }else{
            canvas.drawText(df.format((maxDistance))+" m",centerX+(float)maxDistance*scaleFactor-20,centerY,text);
            canvas.drawText(df.format((maxDistance)/2)+" m",centerX+(float)((maxDistance*scaleFactor))/2-20,centerY,text);
        }


        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(50);
        // N sits 50 px above the top of the outer ring, the direction azimuth 0 draws toward.
        canvas.drawText("N",centerX,-(float)(maxDistance*scaleFactor)-50+centerY,text);



    }
}
