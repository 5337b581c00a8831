package com.evlalor.o_pitdev.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evlalor.o_pitdev.data_structures.blast.deviation_xy;
import com.evlalor.o_pitdev.data_structures.blast.hole;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.ml.distance.EuclideanDistance;

/**
 * Custom view that draws a drill hole's survey as a side view, a back view or a top "bulls eye"
 * view, with pinch zoom and drag applied through a shared canvas matrix.
 */
public class drawCanvasNew extends View {
    ArrayList<deviation_xy> dataPoints;
    EuclideanDistance euclideanDistance;
    double newX, newY, maxDistance, t_hole;
    DecimalFormat df;
    Paint circle_outline, deviation, t_hole_paint, text, grid, radar;
    Context activityContext;
    public hole mHole;
    public int projectionType;
    mathvini mVini;
    double [][] stepMatrix;

    // Para el zoom
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    float scaleFactor = 0.0f;
    Matrix drawMatrix;
    Matrix startMatrix;
    float lastFocusX;
    float lastFocusY;
    public int view = 0; // 0 Lado, 1 Trás, 2 TopView

    int centerX, centerY;

    public drawCanvasNew(Context context, hole mHole) {
        super(context);
        this.mHole = mHole;
        this.activityContext = context;

        df = new DecimalFormat("0.#");
        //Se crean los objetos de tipo Paint para hacer los view
        circle_outline = new Paint();
        deviation = new Paint();
        t_hole_paint = new Paint();
        text = new Paint();
        grid = new Paint();
        radar = new Paint();
        //Se le asigna el grosor de las líneas en cada view
        deviation.setStrokeWidth(8);
        deviation.setStyle(Paint.Style.STROKE);
        t_hole_paint.setStrokeWidth(4);
        t_hole_paint.setStyle(Paint.Style.STROKE);
        //Se le asigna estilo
        circle_outline.setStyle(Paint.Style.STROKE);
        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(2);
        radar.setFlags(Paint.ANTI_ALIAS_FLAG);
        //Habilita el antialias
        t_hole_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        deviation.setFlags(Paint.ANTI_ALIAS_FLAG);
        circle_outline.setFlags(Paint.ANTI_ALIAS_FLAG);
        //Colores de cada view
        t_hole_paint.setColor(Color.parseColor("#0000ff"));
        grid.setColor(Color.parseColor("#cecece"));
        circle_outline.setColor(Color.parseColor("#000000"));
        deviation.setColor(Color.parseColor("#ff0000"));
        text.setColor(Color.parseColor("#000000"));
        text.setFlags(Paint.ANTI_ALIAS_FLAG);
        grid.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Para los listener de dedos
        // Para el zoom
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new OnGestureListener());

        setup();
    }


    public void setup(){
        this.dataPoints= mHole.survey;
        euclideanDistance = new EuclideanDistance();
        // Horizontal reach of the ideal hole, length * sin(angle); for example length 10 and angle
        // 30 give 5. It is the starting value for the largest distance, so the outer circle is
        // never smaller than the ideal hole.
        maxDistance= mHole.length * Math.sin(Math.toRadians(mHole.angle));
        t_hole= mHole.length * Math.sin(Math.toRadians(mHole.angle));
        // Rotates the unit north vector (0, 1) by -azimuth, which leaves newX = sin(azimuth) and
        // newY = cos(azimuth). For example azimuth 90 gives (1, 0), pointing east.
        newX = (0 * Math.cos(Math.toRadians(-mHole.azimuth)) - 1 * Math.sin(Math.toRadians(-mHole.azimuth)));
        newY = (0 * Math.sin(Math.toRadians(-mHole.azimuth)) + 1 * Math.cos(Math.toRadians(-mHole.azimuth)));
        // Stretches the direction to the ideal reach, so (newX, newY) is the ideal toe seen from
        // above.
        newX = newX * t_hole;
        newY = newY * t_hole;
        //Calculo de la distancia de la desviación máxima
        mVini = new mathvini();
        // Starts at 1, so the first survey point is left out. maxDistance ends as the larger of
        // the ideal reach and the farthest survey point from the origin in X/Y, so every point
        // fits inside the outer circle.
        for (int i = 1; i < dataPoints.size(); ++i){
            double euclid[]= new double[2];
            euclid[0] = 0;
            euclid[1] = 0;
            double _coords[] = new double[2];
            _coords[0] = dataPoints.get(i).X;
            _coords[1] = dataPoints.get(i).Y;

            if (euclideanDistance.compute(euclid, _coords) > maxDistance)
                maxDistance = euclideanDistance.compute(euclid, _coords);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Dibuja los respectivos view dependiendo de la selección del usuario.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // Pixels per metre that make maxDistance fill 95% of half the width. For example width
        // 1000 and maxDistance 5 give 500 / 5 * 0.95 = 95. Side and back views overwrite this
        // value with their own fit.
        scaleFactor = (float)centerX/(float)maxDistance*0.95f;

        // Para controlar los gestos del usuario y adaptar el tamaño de la imagen:
        if (drawMatrix == null){      // Solo la primera vez
            drawMatrix = new Matrix(getMatrix());
            startMatrix = new Matrix(getMatrix());
        }

        canvas.save();
        canvas.setMatrix(drawMatrix);

        switch (view) {
            case 0: // Side View
                // setup runs again on every draw, so changes to mHole or its survey show on the
                // next invalidate.
                setup();
                drawSideView(canvas);
                drawRadar(canvas , 4, 2, true);
                break;
            case 1: // Back view
                setup();
                drawBackView(canvas);
                drawRadar(canvas , 4, 2, false);
                break;
            case 2: // Top View
                setup();
                drawBullsEye(canvas);
                break;
        }

        canvas.restore();

    }

    // Dibuja un radar arriba a la derecha con los ejes de coordenadas (N, E, S, O)
    void drawRadar(Canvas canvas, int radius, int deviation, boolean sideView){
        // Integer division: a height of 1000 gives a unit of 10 px, and any height under 100 gives
        // 0, which collapses the radar to a point.
        float unity = (getHeight()/100);

        radar.setStyle(Paint.Style.FILL);
        radar.setColor(Color.parseColor("#ffffff"));
        // Se pinta un círculo blanco
        canvas.drawCircle(getWidth()-deviation*unity-radius*unity, 0+deviation*unity+radius*unity, radius*unity, radar);

        radar.setStyle(Paint.Style.STROKE);
        radar.setColor(Color.parseColor("#000000"));

        // Se dibuja el círculo exterior
        canvas.drawCircle(getWidth()-deviation*unity-radius*unity, 0+deviation*unity+radius*unity, radius*unity, radar);

        // Se dibujan las marcas de los cuatro puntos cardinales
        // Norte
        canvas.drawLine(getWidth()-deviation*unity-radius*unity, 0+deviation*unity+radius*unity-radius*unity-unity/2  , getWidth()-deviation*unity-radius*unity, 0+deviation*unity+radius*unity-radius*unity+unity/2, radar); // N
        // Sur
        canvas.drawLine(getWidth()-deviation*unity-radius*unity, 0+deviation*unity+radius*unity+radius*unity-unity/2  , getWidth()-deviation*unity-radius*unity, 0+deviation*unity+radius*unity+radius*unity+unity/2, radar); // S

        // Este
        canvas.drawLine(getWidth()-deviation*unity-radius*unity +radius*unity-unity/2, 0+deviation*unity+radius*unity   , getWidth()-deviation*unity-radius*unity+radius*unity+unity/2, 0+deviation*unity+radius*unity, radar); // E
        // Oeste
        canvas.drawLine(getWidth()-deviation*unity-radius*unity -radius*unity-unity/2, 0+deviation*unity+radius*unity   , getWidth()-deviation*unity-radius*unity-radius*unity+unity/2, 0+deviation*unity+radius*unity, radar); // O

        // Se calculan los vértices de la punta de vista.
        double[] centerViewCam = {getWidth()-deviation*unity-radius*unity, 0+deviation*unity+radius*unity, 0};
        double [][] viewCam;
        // Rows 0 to 3 give the triangle. Row 4 is the side-view direction and row 5 is the
        // back-view direction, chosen below.
        viewCam = mVini.getViewCam(centerViewCam, radius*unity);

        radar.setColor(Color.parseColor("#000000"));
        // Se dibuja el triángulo (punta invertida)
        canvas.drawLine((float)viewCam[0][0], (float)viewCam[0][1], (float)viewCam[1][0], (float)viewCam[1][1], radar); // Primera recta
        canvas.drawLine((float)viewCam[1][0], (float)viewCam[1][1], (float)viewCam[2][0], (float)viewCam[2][1], radar); // Segunda recta
        canvas.drawLine((float)viewCam[1][0], (float)viewCam[1][1], (float)viewCam[3][0], (float)viewCam[3][1], radar); // Tercera recta

        // Se dibuja una recta para mostrar el tipo de proyección utilizada
        switch (projectionType){
            case 0:
                break;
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

        // Se traza la última línea desde el centro del círculo hacia la punta del triángulo con el color elegido.
        if (sideView)
            canvas.drawLine((float)centerViewCam[0], (float)centerViewCam[1], (float)viewCam[4][0], (float)viewCam[4][1], radar);
        else
            canvas.drawLine((float)centerViewCam[0], (float)centerViewCam[1], (float)viewCam[5][0], (float)viewCam[5][1], radar);   // Normal Back

    }
    //Dibuja la vista lado del hoyo.
    void drawSideView(Canvas p) {
        // Puntos del levantamiento más el punto del fondo (toe)
        double[][] points = new double[mHole.survey.size() + 1][3];// Added (+1) to add a point for the toe
        double coords[] = mVini.getToePosition(mHole.length, mHole.angle, mHole.azimuth);
        points[mHole.survey.size()] = coords;
        for (int i = 0; i < mHole.survey.size(); i++) {
            points[i][0] = mHole.survey.get(i).X;
            points[i][1] = mHole.survey.get(i).Y;
            points[i][2] = mHole.survey.get(i).Z;
        }
        // stepMatrix keeps the projected points, and its indices line up with the points array,
        // toe last.
        stepMatrix = mVini.getPointsSideView(points, projectionType);

        // Calcula el rango mínimo y máximo de las coordenadas X e Y para el ajuste de escala
        double maxX = stepMatrix[0][0], maxY = stepMatrix[0][1];
        double minX = stepMatrix[0][0], minY = stepMatrix[0][1];

        deviation.setStrokeWidth(5);

        // The upper bound is inclusive, so the toe takes part in the bounding box.
        for (int i = 0; i <= mHole.survey.size(); i++) {
            if (stepMatrix[i][0] < minX) minX = stepMatrix[i][0];
            if (stepMatrix[i][0] > maxX) maxX = stepMatrix[i][0];
            if (stepMatrix[i][1] < minY) minY = stepMatrix[i][1];
            if (stepMatrix[i][1] > maxY) maxY = stepMatrix[i][1];
        }
        // Calcula la distancia máxima en altura para centrar el dibujo
        double dX = maxX - minX;  // Ancho del rango de coordenadas X
        double centerX = minX + dX / 2;  // Punto central del rango X
        double dY = maxY - minY;  // Altura del rango de coordenadas Y
        // This value is not the midpoint. Screen Y is computed as this.centerY - (y + centerY) *
        // scaleFactor, which flips the axis because screen Y grows downward.
        double centerY = maxY + (dY / 2);  // Desplazamiento vertical del dibujo

        // If every point shares one X, dX is 0 and scaleW is infinite. Then the comparison below
        // picks scaleH.
        double scaleH = getHeight() / dY;
        double scaleW = getWidth() / dX;

        if(scaleW < scaleH)
            scaleFactor = (float)scaleW;
        else
            scaleFactor = (float)scaleH;

        int loop = 0;

        // Shrinks by 5% at most 10 times, and 0.95^10 ≈ 0.60. A drawing that still overflows after
        // that is drawn anyway.
        while(scaleFactor * dX > (getWidth() * 0.95)){
            scaleFactor = (float)(scaleFactor * 0.95);
            loop++;
            if (loop >= 10)
                break;
        }

        loop = 0;

        while(scaleFactor *dY > (getHeight() * 0.95)){
            scaleFactor = (float)(scaleFactor * 0.95);
            loop++;
            if (loop >= 10)
                break;
        }

        drawGrid(p, centerX, centerY);

        // Linea forat ideal
        deviation.setColor(Color.parseColor("#0000ff"));
        deviation.setStrokeWidth(4);
        // The ideal hole runs straight from the first point to the toe.
        p.drawLine((float) (stepMatrix[0][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[0][1] + centerY) * scaleFactor, (float) (stepMatrix[mHole.survey.size()][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[mHole.survey.size()][1] + centerY) * scaleFactor, deviation);
        // Se pinta primer punto
        deviation.setColor(Color.parseColor("#ff0000"));
        deviation.setStrokeWidth(6);
        p.drawCircle((float) (stepMatrix[0][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[0][1] + centerY) * scaleFactor, 5, deviation);

        // Se empiezan a pintar puntos del 1 al total.
        for (int i = 1; i < mHole.survey.size(); i++) {
            p.drawCircle((float) (stepMatrix[i][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[i][1] + centerY) * scaleFactor, 5, deviation);
            p.drawLine((float) (stepMatrix[i][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[i][1] + centerY) * scaleFactor, (float) (stepMatrix[i - 1][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[i - 1][1] + centerY) * scaleFactor, deviation);
        }
    }

    /**
     * Fills stepMatrix with raw survey coordinates plus the toe, replacing any projected points a
     * view left there, then only logs the differences.
     */
    public void getResume(){
        stepMatrix= new double[mHole.survey.size()+1][3];// Added (+1) to add a point for the toe
        double coords[]= mVini.getToePosition(mHole.length, mHole.angle, mHole.azimuth);
        stepMatrix[mHole.survey.size()]= coords;
        for (int i = 0; i < mHole.survey.size(); i++) {
            stepMatrix[i][0] = mHole.survey.get(i).X;
            stepMatrix[i][1] = mHole.survey.get(i).Y;
            stepMatrix[i][2] = mHole.survey.get(i).Z;
        }
        double differences[][]= mVini.getDifferences(stepMatrix);
        Log.d("Arrays", Arrays.deepToString(differences));

    }

    // Dibuja la espalda del hoyo
    void drawBackView(Canvas p)
    {
        // Puntos del levantamiento más el punto del fondo (toe)
        double[][] points = new double[mHole.survey.size() + 1][3];// Added (+1) to add a point for the toe
        double coords[] = mVini.getToePosition(mHole.length, mHole.angle, mHole.azimuth);
        points[mHole.survey.size()] = coords;
        for (int i = 0; i < mHole.survey.size(); i++) {
            points[i][0] = mHole.survey.get(i).X;
            points[i][1] = mHole.survey.get(i).Y;
            points[i][2] = mHole.survey.get(i).Z;
        }
        stepMatrix = mVini.getPointsBackView(points, projectionType);

        // Calcula el rango mínimo y máximo de las coordenadas X e Y para el ajuste de escala
        double maxX = stepMatrix[0][0], maxY = stepMatrix[0][1];
        double minX = stepMatrix[0][0], minY = stepMatrix[0][1];

        deviation.setStrokeWidth(5);

        // Starts at 1 because index 0 already seeded the min and max values.
        for (int i = 1; i <= mHole.survey.size(); i++) {
            if (stepMatrix[i][0] < minX) minX = stepMatrix[i][0];
            if (stepMatrix[i][0] > maxX) maxX = stepMatrix[i][0];
            if (stepMatrix[i][1] < minY) minY = stepMatrix[i][1];
            if (stepMatrix[i][1] > maxY) maxY = stepMatrix[i][1];
        }
        // Calcula la distancia máxima en altura para centrar el dibujo
        double dX = maxX - minX;  // Ancho del rango de coordenadas X
        double centerX = minX + dX / 2;  // Punto central del rango X
        double dY = maxY - minY;  // Altura del rango de coordenadas Y
        double centerY = maxY + (dY / 2);  // Desplazamiento vertical del dibujo

        // Fits to the height only, at 95%. The loops below then shrink it to fit the width.
        scaleFactor = (float) ((getHeight() / dY)*0.95f);

        int loop = 0;

        while(scaleFactor * dX > (getWidth()* 0.95)){
            scaleFactor = (float)(scaleFactor * 0.95);
            loop++;
            if (loop >= 10)
                break;
        }

        loop = 0;

        while(scaleFactor *dY > (getHeight() * 0.95)){
            scaleFactor = (float)(scaleFactor * 0.95);
            loop++;
            if (loop >= 10)
                break;
        }

        drawGrid(p, centerX, centerY);

        // Linea forat ideal
        deviation.setColor(Color.parseColor("#0000ff"));
        deviation.setStrokeWidth(4);
        p.drawLine((float) (stepMatrix[0][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[0][1] + centerY) * scaleFactor, (float) (stepMatrix[mHole.survey.size()][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[mHole.survey.size()][1] + centerY) * scaleFactor, deviation);

        // Se pinta primer punto
        deviation.setColor(Color.parseColor("#ff0000"));
        deviation.setStrokeWidth(6);
        p.drawCircle((float) (stepMatrix[0][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[0][1] + centerY) * scaleFactor, 5, deviation);

        // Se empiezan a pintar puntos del 1 al total.
        for (int i = 1; i < mHole.survey.size(); i++) {
            p.drawCircle((float) (stepMatrix[i][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[i][1] + centerY) * scaleFactor, 5, deviation);
            p.drawLine((float) (stepMatrix[i][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[i][1] + centerY) * scaleFactor, (float) (stepMatrix[i - 1][0] - centerX) * scaleFactor + this.centerX, this.centerY - (float) (stepMatrix[i - 1][1] + centerY) * scaleFactor, deviation);
        }
    }

    void drawGrid(Canvas p, double centerX, double centerY){
        // Líneas paralelas al eje X
        int iterator = (int)Math.floor(getHeight() / scaleFactor);
        for (int i = -iterator; i<=iterator; i++){
            // Lines are offset by the same centre shift used for the points, so the grid stays
            // aligned with the drawn hole.
            p.drawLine(0, (float) (this.centerY - scaleFactor*centerY) + scaleFactor*i, getWidth(), (float) (this.centerY - scaleFactor*centerY) + scaleFactor*i, grid);
        }

        // Líneas paralelas al eje Y
        int iteratorHoriz = (int)Math.floor(getWidth() / scaleFactor);
        for (int i = -iteratorHoriz ; i<=iteratorHoriz; i++){
            p.drawLine((float) (this.centerX - scaleFactor*centerX) + scaleFactor*i, 0, (float) (this.centerX - scaleFactor*centerX) + scaleFactor*i, getHeight(), grid);
        }

        // The top view passes 0, 0, so it gets no vertical ruler numbers. A side or back view
        // whose centres both come out 0 gets none either.
        if (centerX!=0 || centerY!=0){
            // Ahora los números
            //Se dibuja Human Ruler por pantalla:
            text.setTextSize(30f);
            text.setTextAlign(Paint.Align.LEFT);

            // Human Ruler Vert:
            for (int i = 0; i <= iterator; i++){
                String toPrintY = i + "";
                // Labels sit 20 px from the left edge and 10 px above their grid line.
                p.drawText(toPrintY, 20, (float) (this.centerY - scaleFactor*centerY + scaleFactor*i) - 10, text);
            }
        }


    }

    void drawBullsEye(Canvas p)
    {
        // Recomputed here, the same as in setup, so the top view uses the current hole values.
        t_hole = mHole.length * Math.sin(Math.toRadians(mHole.angle));
        newX = (0 * Math.cos(Math.toRadians(-mHole.azimuth)) - 1 * Math.sin(Math.toRadians(-mHole.azimuth)));
        newY = (0 * Math.sin(Math.toRadians(-mHole.azimuth)) + 1 * Math.cos(Math.toRadians(-mHole.azimuth)));
        newX = newX * t_hole;
        newY = newY * t_hole;

        // Se dibuja la cuadrícula
        drawGrid(p, 0, 0);

        // Se pinta la línea del hoyo teórico, En ángulo y con Azimuth
        p.drawLine(scaleFactor*(0) + centerX, scaleFactor*(0) + centerY, (float)newX*scaleFactor + centerX, -(float) newY *scaleFactor + centerY, t_hole_paint); // Bold line
        // Pintamos puntos:
        for (int i = 1; i < dataPoints.size(); ++i){
            p.drawLine(dataPoints.get(i).X * scaleFactor + centerX, -dataPoints.get(i).Y * scaleFactor + centerY,
                    dataPoints.get(i-1).X * scaleFactor + centerX, -dataPoints.get(i-1).Y * scaleFactor + centerY, deviation);
        }

        // Se dibuja el círculo exterior:
        circle_outline.setStrokeWidth(2);
        // The inner circle is half the outer radius, labelled with half of maxDistance.
        p.drawCircle(centerX, centerY, (float)(maxDistance*scaleFactor)/2, circle_outline); // Middle Circle
        circle_outline.setStrokeWidth(8);
        p.drawCircle(centerX, centerY, (float)maxDistance *scaleFactor, circle_outline);    // Big Circle

        text.setTextSize(30f);
        text.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned 20 px inside each circle, on the horizontal axis.
        p.drawText(df.format(maxDistance) + " m", (float) maxDistance*scaleFactor + centerX - 20, centerY, text);    // Etiqueta del círculo exterior
        p.drawText(df.format(maxDistance/2) + " m", (float) (maxDistance*scaleFactor)/2 + centerX - 20, centerY, text);    // Etiqueta del círculo intermedio
        text.setTextAlign(Paint.Align.CENTER);

        text.setTextSize(50f);
        // Placed 50 px above the top of the outer circle.
        p.drawText("N", (float)centerX, (float)-(maxDistance*scaleFactor)-50 +centerY, text); // Se pinta la N por encima del eje de las Y
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float[] values = new float[9];
            drawMatrix.getValues(values);

            Matrix transformationMatrix = new Matrix();
            // Centro, lo que querremos que permanezca fijo en el cambio de escala
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            //Movemos el centro al centro de coordenadas

            transformationMatrix.postTranslate(-focusX, -focusY);
            transformationMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor());

            // Se vuelve a mover el centro donde estaba más el previo desplazamiento, si existe.
            transformationMatrix.postTranslate(focusX + (focusX - lastFocusX), focusY + (focusY - lastFocusY));
            // Se concatena con la matriz ya preexistente con anterioridad
            drawMatrix.postConcat(transformationMatrix);
            // Se actualizan los focusX y Y para los desplazamientos posteriores
            lastFocusX = focusX;
            lastFocusY = focusY;
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            // Se actualizan los focusX y Y para los desplazamientos posteriores
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();

            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;

    }

    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override

        public boolean onDown(MotionEvent e) {

            return true;

        }

        @Override

        public boolean onFling(MotionEvent e1, MotionEvent e2,

                               float velocityX, float velocityY) {

            return true;

        }


        @Override

        public void onLongPress(MotionEvent e) {

        }

        @Override

        public boolean onScroll(MotionEvent e1, MotionEvent e2,

                                float distanceX, float distanceY) {

            // Scroll distances are the previous position minus the current one, so they are
            // negated to move the drawing with the finger.
            drawMatrix.postTranslate(-distanceX, -distanceY);
            invalidate();
            return true;

        }

        @Override

        public void onShowPress(MotionEvent e) {

        }

        @Override

        public boolean onSingleTapUp(MotionEvent e) {

            return true;

        }

    }

}
