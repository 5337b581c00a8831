/*
 * Builds a PDF survey report for every borehole of the blast held by the App, shows it in a
 * PDFView and offers it through the system share sheet. onCreate hides four MainActivity menu
 * items, fetches the blast and prepares shared Paints. onCreateView loads the fonts and starts
 * createReportPDF. That task runs createPdf in the background, which draws one A4 page per
 * qualifying hole by calling drawHeader, drawSideView, drawBackView, drawTopView and drawInfo in
 * that order, then writes the file. The order matters because later steps reuse state left by
 * earlier ones: the headerText Paint set up by drawHeader, and the number format that drawInfo
 * replaces. openPdf and shareSheet then rebuild the same file path from the blast name.
 */
package com.evlalor.o_pitdev.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.barteksc.pdfviewer.PDFView;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.deviation_xy;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.deviation.deviation_resume;
import com.evlalor.o_pitdev.data_structures.deviation.step;
import com.evlalor.o_pitdev.helpers.mathvini;
import com.evlalor.o_pitdev.services.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.ml.distance.EuclideanDistance;

/**
 * Fields set in onCreate and onCreateView are read by the draw methods on the AsyncTask's
 * background thread, so they must be assigned before createReportPDF is executed.
 */
public class ReportFragment extends Fragment {

    /**
     * Loaded from assets in onCreateView before the report task starts; every draw method derives
     * its text Paints from these with Typeface.create, so a null here would fall back to the
     * default face.
     */
    Typeface roboto_regular;
    Typeface roboto_bold;
    Typeface roboto_light;

    //Header
    Paint headerText;

    /**
     * Bound in onCreateView; onPreExecute and onPostExecute toggle them, so they must exist before
     * the task is executed.
     */
    Button mShare;
    PDFView pdfViewer;
    ProgressBar mPBLoading;

    /**
     * Created in onCreate and recreated in onCreateView only when null; only uploadPdf adds a
     * request to it.
     */
    RequestQueue queue;
    // The report is written with the application's context, which outlives this screen.
    Context appContext;

    /**
     * "0.#" keeps at most one decimal and drops a trailing zero, e.g. 12.34 becomes "12.3" and
     * 12.0 becomes "12"; drawInfo replaces this instance, so later pages format differently.
     */
    DecimalFormat df;

    // Global Objects
    blast mBlast;
    /**
     * Two separate instances: mMath only serves getRealInformation in drawHeader, while mVini
     * computes toe positions, view projections and point differences.
     */
    mathvini mMath;
    mathvini mVini;

    Paint grid; // objeto para desenhar a grade do plano cartesiano
    Paint text; // objeto para desenhar os textos da grade

    /**
     * Shared by drawTopView for the deviation circles and the legend triangle; its dash effect is
     * switched on and off there, so each use sets the effect it needs first.
     */
    Paint circle_outline;
    /**
     * Blue 1-point stroke for the planned hole line in the top view; drawTopView adds the dash
     * pattern just before drawing with it.
     */
    Paint t_hole_paint;


    /**
     * Runs before onCreateView, so the blast reference, the Paints and the request queue are ready
     * when the view is built and the report task starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMath = new mathvini();
        df = new DecimalFormat("0.#");

        ((MainActivity)getActivity()).share.setVisible(false);
        ((MainActivity)getActivity()).report.setVisible(false);
        ((MainActivity)getActivity()).magnetic.setVisible(false);
        ((MainActivity)getActivity()).consistency.setVisible(false);

        // The blast is kept by reference, not copied; createPdf later walks its holes list from
        // the background thread.
        mBlast = ((App)getActivity().getApplication()).getBlast();
        appContext = getActivity().getApplicationContext();

        mVini = new mathvini();

        grid = new Paint(); // atributos das linhas desenhadas na tela
        text = new Paint(); // atributos dos textos escrito na tela

        queue = Volley.newRequestQueue(getActivity());

        // atributos do objeto para desenhar as linhas que representam a grade
        grid.setStyle(Paint.Style.STROKE);
        // These are only defaults: drawGrid rewrites the width and colour for every line it draws.
        grid.setStrokeWidth(0.5f);
        grid.setFlags(Paint.ANTI_ALIAS_FLAG);
        grid.setColor(Color.parseColor("#cecece"));

        text.setColor(Color.parseColor("#000000"));
        text.setFlags(Paint.ANTI_ALIAS_FLAG);

        circle_outline = new Paint();

        circle_outline.setStyle(Paint.Style.STROKE);
        circle_outline.setFlags(Paint.ANTI_ALIAS_FLAG);
        circle_outline.setColor(Color.parseColor("#000000"));

        t_hole_paint = new Paint();

        t_hole_paint.setStrokeWidth(1f);
        t_hole_paint.setStyle(Paint.Style.STROKE);
        t_hole_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        t_hole_paint.setColor(Color.parseColor("#0000ff"));



    }
    /**
     * Loads the fonts before executing the task because the draw methods need them. execute()
     * calls onPreExecute synchronously on this thread, so the share button is already disabled
     * when its listener is attached, and it stays so until a successful write.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_report, container,false);

        pdfViewer = view.findViewById(R.id.pdfView);

        mShare = view.findViewById(R.id.share_button);
        mPBLoading = view.findViewById(R.id.pb_loading_pdf);

        // onCreate normally sets the queue already; this only covers the case where it is still
        // null.
        if (queue == null) queue = Volley.newRequestQueue(getActivity());


        roboto_regular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");
        roboto_bold = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Bold.ttf");
        roboto_light = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Light.ttf");


        // Build the report in the background, then show it in the pdf view

        new createReportPDF().execute();

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSheet();
            }
        });


        return view;
    }

    /**
     * Draws the border, logos, title, blast name and the hole's two identifying lines, then
     * average azimuth and angle. It leaves headerText right-aligned at size 8, which drawTopView
     * relies on to place its "Deviation Difference" line under the averages.
     */
    void drawHeader(Canvas canvas, hole mHole){

        // Bitmaps drawn on a canvas are scaled by the ratio of the canvas density to their own, so
        // the logo sizes below depend on this value as well as on the 0.5 and 0.07 factors.
        canvas.setDensity(72);

        Paint line = new Paint();
        line.setStyle(Paint.Style.STROKE);
        line.setColor(Color.parseColor("#cecece"));
        line.setStrokeWidth(0.5f);

        // Border Paint
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), line);

        // Draw line separator
        canvas.drawLine(20, 50, canvas.getWidth()-20, 50, line);

        Resources resources = appContext.getResources();
        Bitmap logo = BitmapFactory.decodeResource(resources, R.drawable.opitdev_logo_color);
        Bitmap scaled = Bitmap.createScaledBitmap(logo, (int)(logo.getWidth()*.5), (int)(logo.getHeight()*.5), true);
        canvas.drawBitmap(scaled, 20, 20, null);

        logo = BitmapFactory.decodeResource(resources, R.drawable.opitblast_logo_color);
        scaled = Bitmap.createScaledBitmap(logo, (int)(logo.getWidth()*.07), (int)(logo.getHeight()*.07), true);
        // The second logo's left edge is placed at width minus 110, i.e. 485 points on a 595-point
        // page.
        canvas.drawBitmap(scaled, canvas.getWidth()-90-20, 20 - 5, null);


        headerText = new Paint();
        headerText.setTextSize(14);
        headerText.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        // Only the first character, "0", is measured. Its height is halved with integer division
        // (e.g. 11 becomes 5), and that value is added to the baselines to push the centred text
        // down.
        String digits = "000";
        headerText.getTextBounds(digits, 0, 1, bounds);
        float textHeight = Math.abs(bounds.height())/2;

        headerText.setTypeface(Typeface.create(roboto_regular, Typeface.NORMAL));
        // 595/2 is integer division, giving 297, the horizontal centre of the 595-point page width
        // used in createPdf.
        canvas.drawText("Borehole Survey Analysis Report", 595/2, 20+textHeight, headerText);

        headerText.setTypeface(Typeface.create(roboto_light, Typeface.NORMAL));
        headerText.setTextSize(10);
        // With a location the line reads e.g. "Blast 12 (North Pit)"; an empty location prints the
        // blast name alone.
        if(!mBlast.location_name.equals("")){
            canvas.drawText(mBlast.blast_name+" ("+mBlast.location_name+")", 595/2, 20+15+textHeight, headerText);
        }else{
            canvas.drawText(mBlast.blast_name, 595/2, 20+15+textHeight, headerText);
        }

        headerText.setTextSize(14);
        headerText.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Borehole #"+mHole.nu, 20, 80, headerText);

        headerText.setTextSize(10);
        canvas.drawText(mHole.DevCo, 20, 100, headerText);

        headerText.setTextAlign(Paint.Align.RIGHT);
        headerText.setTextSize(10);

        // createPdf only draws holes with more than one survey point, so on report pages this
        // branch always runs. The labels treat index 2 of getRealInformation's result as azimuth
        // and index 1 as angle.
        if(mHole.survey.size()>1){
            double[][] mPoints = new double[mHole.survey.size()][3];
            for(int i = 0;i < mHole.survey.size();i++){
                mPoints[i][0] = mHole.survey.get(i).X;
                mPoints[i][1] = mHole.survey.get(i).Y;
                mPoints[i][2] = mHole.survey.get(i).Z;
            }

            double[] resume = mMath.getRealInformation(mPoints);
            headerText.setTextSize(8);
            headerText.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Average Azimuth: "+df.format(resume[2])+"\u00ba", canvas.getWidth()-20, 50+15, headerText);
            canvas.drawText("Average Angle: "+df.format(resume[1])+"\u00ba", canvas.getWidth()-20, (50+15) + 10, headerText);
        }

    }

    /**
     * Plots the survey path projected by getPointsSideView in the upper-left box. On a 595x842
     * page the plot area is 332 wide (357-5-20) and 355.2 high (505.2-150), centred at x 186 and y
     * 290.1.
     */
    void drawSideView(Canvas canvas, hole mHole){

        Paint t = new Paint();
        t.setTextSize(7);
        t.setTextAlign(Paint.Align.LEFT);
        t.setTypeface(Typeface.create(roboto_regular, Typeface.NORMAL));

        float view_width = ((canvas.getWidth()*0.6f) - 5) - 20;
        float view_height = ((canvas.getHeight()*0.6f) - 50) - 100;

        float offset_x = 20 + (view_width/2); // posição do eixo horizontal no plano cartesiano
        float offset_y = 100 + ((((canvas.getHeight()*0.6f) - 25) - 100)/2); // posição do eixo vertical no plano cartesiano

        Paint path = new Paint();
        path.setStrokeWidth(2f);
        path.setStyle(Paint.Style.STROKE);
        path.setFlags(Paint.ANTI_ALIAS_FLAG);
        path.setColor(Color.parseColor("#ff0000"));

        // One extra row is reserved at index survey.size() for the planned toe from
        // getToePosition, so the bounding box and the dashed planned line include it.
        double[][] mPoints = new double[mHole.survey.size()+1][3];
        double[] mToe = mVini.getToePosition(mHole.length, mHole.angle, mHole.azimuth);

        mPoints[mHole.survey.size()] = mToe;

        for(int i = 0; i < mHole.survey.size();i++){
            mPoints[i][0] = mHole.survey.get(i).X;
            mPoints[i][1] = mHole.survey.get(i).Y;
            mPoints[i][2] = mHole.survey.get(i).Z;
        }

        double[][] mSideView = mVini.getPointsSideView(mPoints,0);

        double max_x = mSideView[0][0];
        double max_y = mSideView[0][1];

        double min_x = mSideView[0][0];
        double min_y = mSideView[0][1];

        // The <= bound includes the toe row, so the scale fits both the measured path and the
        // planned toe.
        for(int i = 0; i <= mHole.survey.size(); i++){
            if (mSideView[i][0] < min_x) min_x = mSideView[i][0];
            if (mSideView[i][0] > max_x) max_x = mSideView[i][0];

            if (mSideView[i][1] < min_y) min_y = mSideView[i][1];
            if (mSideView[i][1] > max_y) max_y = mSideView[i][1];
        }

        // The midpoint of the bounding box is mapped to the plot centre, so the drawing is centred
        // whatever the absolute coordinates are.
        double center_min_x = (max_x + min_x)/2;
        double center_min_y = (max_y + min_y)/2;

        // Escala em pixel com margem de 20%
        double vDiff = view_height / (max_y-min_y);
        double hDiff = view_width / (max_x-min_x);

        double zoom = 0.9;

        // The tighter axis decides the scale. E.g. a 10-unit by 50-unit span gives hDiff 33.2 and
        // vDiff 7.104, so the scale is 7.104*0.8 = 5.68 and the 50-unit span takes 284 of the
        // 355.2 points.
        float minDiff = (hDiff<vDiff)?(float)hDiff:(float)vDiff;

        double scale = minDiff * 0.8;

        int times=0;

        // Each loop shrinks the scale by 10% until the span fits in 99% of the view, and stops
        // after ten shrinks whether or not it fits.
        while ((scale * (max_x-min_x)) > (view_width * 0.99)){
            if(times>9)break;
            scale *= zoom;
            times +=1;
        }
        times = 0;
        while ((scale * (max_y-min_y)) > (view_height * 0.99)){
            if(times>9)break;
            scale *= zoom;
            times +=1;
        }

        // The grid is centred on the bounding-box midpoint, with bold zero lines, and clipped to
        // the box that starts at (20, 125).
        drawGrid(canvas, center_min_x, center_min_y, true, offset_x, offset_y, view_height, view_width, scale, 20, 50+75, mHole.imperial);

        // Draw t_hole path
        DashPathEffect pathEffect = new DashPathEffect(new float[]{5,2},1);
        path.setColor(Color.parseColor("#0000ff"));
        path.setStrokeWidth(1f);
        path.setPathEffect(pathEffect);

        // Screen x is (value - centre) * scale + offset. Screen y is negated because canvas y
        // grows downward, so larger projected values appear higher. This dashed blue line joins
        // the collar (row 0) to the planned toe (last row).
        canvas.drawLine((float)((mSideView[0][0]-center_min_x)*scale)+offset_x, -(float)((mSideView[0][1]-center_min_y)*scale)+offset_y, (float)((mSideView[mHole.survey.size()][0]-center_min_x)*scale)+offset_x, -(float)((mSideView[mHole.survey.size()][1]-center_min_y)*scale)+offset_y, path);
        path.setPathEffect(null);

        path.setColor(Color.parseColor("#ff0000"));
        path.setStrokeWidth(1f);
        path.setStyle(Paint.Style.FILL);
        // The collar gets a 2-point red dot. The loop then dots each later survey point and joins
        // it to the previous one, stopping before the toe row, so the red path shows measured
        // points only.
        canvas.drawCircle((float)((mSideView[0][0]-center_min_x)*scale)+offset_x, -(float)((mSideView[0][1]-center_min_y)*scale)+offset_y, 2, path);
        for(int i = 1; i < mHole.survey.size();i++){
            Log.d("Draw Circle","x: "+((mSideView[i][0]-center_min_x)*scale)+offset_x+" y: "+ (-(float)(((mSideView[i][1]-center_min_y)*scale)+offset_y)));
            path.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float)(((mSideView[i][0]-center_min_x)*scale) + offset_x), -(float)((mSideView[i][1]-center_min_y)*scale)+offset_y, 2, path);
            path.setStyle(Paint.Style.STROKE);
            canvas.drawLine((float)(((mSideView[i][0]-center_min_x)*scale) + offset_x), -(float)((mSideView[i][1]-center_min_y)*scale)+offset_y, (float)(((mSideView[i-1][0]-center_min_x)*scale) + offset_x), -(float)((mSideView[i-1][1]-center_min_y)*scale)+offset_y, path);
        }

        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.parseColor("#cecece"));
        border.setStrokeWidth(0.5f);

        t.setTextAlign(Paint.Align.LEFT);
        t.setColor(Color.parseColor("#ffffff"));

        // The frame matches the plot area: x 20 to 352, y 125 to 480.2. A dark red 38x12 tab in
        // its top-left corner carries the white "Side View" caption.
        canvas.drawRect(20, 50+75, (canvas.getWidth()*0.6f)-5, (canvas.getHeight()*0.6f)-25, border);

        border.setStyle(Paint.Style.FILL);
        border.setColor(Color.parseColor("#931913"));
        canvas.drawRect(20, 50+75, 20+38, 50+75+12 ,border);

        canvas.drawText("Side View", 23, 125+8, t);


    }

    /**
     * Same steps as drawSideView but with getPointsBackView, drawn in the right column: the plot
     * is 213 wide ((575-357)-5), and its centre x is 111.5+362 = 473.5.
     */
    void drawBackView(Canvas canvas, hole mHole){

        Paint t = new Paint();
        t.setTextSize(7);
        t.setTextAlign(Paint.Align.LEFT);
        t.setTypeface(Typeface.create(roboto_regular, Typeface.NORMAL));

        float view_width = ((canvas.getWidth()-20) - (canvas.getWidth()*0.6f))  - 5;
        float view_height = ((canvas.getHeight()*0.6f) - 50) - 100;

        float offset_x = (((canvas.getWidth()-20) - (canvas.getWidth()*0.6f) + 5)/2) + (canvas.getWidth()*0.6f) + 5; // posição do eixo horizontal no plano cartesiano
        float offset_y = 100 + ((((canvas.getHeight()*0.6f) - 25) - 100)/2); // posição do eixo vertical no plano cartesiano

        Paint path = new Paint();
        path.setStrokeWidth(2f);
        path.setStyle(Paint.Style.STROKE);
        path.setFlags(Paint.ANTI_ALIAS_FLAG);
        path.setColor(Color.parseColor("#ff0000"));

        double[][] mPoints = new double[mHole.survey.size()+1][3];
        double[] mToe = mVini.getToePosition(mHole.length, mHole.angle, mHole.azimuth);

        mPoints[mHole.survey.size()] = mToe;

        for(int i = 0; i < mHole.survey.size();i++){
            mPoints[i][0] = mHole.survey.get(i).X;
            mPoints[i][1] = mHole.survey.get(i).Y;
            mPoints[i][2] = mHole.survey.get(i).Z;
        }

        double[][] mBackView = mVini.getPointsBackView(mPoints,0);

        double max_x = mBackView[0][0];
        double max_y = mBackView[0][1];

        double min_x = mBackView[0][0];
        double min_y = mBackView[0][1];

        for(int i = 0; i <= mHole.survey.size(); i++){
            if (mBackView[i][0] < min_x) min_x = mBackView[i][0];
            if (mBackView[i][0] > max_x) max_x = mBackView[i][0];

            if (mBackView[i][1] < min_y) min_y = mBackView[i][1];
            if (mBackView[i][1] > max_y) max_y = mBackView[i][1];
        }

        double center_min_x = (max_x + min_x)/2;
        double center_min_y = (max_y + min_y)/2;

        // Escala em pixel com margem de 20%
        double vDiff = view_height / (max_y-min_y);
        double hDiff = view_width / (max_x-min_x);

        double zoom = 0.9;

        float minDiff = (hDiff<vDiff)?(float)hDiff:(float)vDiff;

        double scale = minDiff * 0.8;

        int times=0;

        while ((scale * (max_x-min_x)) > (view_width * 0.99)){
            if(times>9)break;
            scale *= zoom;
            times +=1;
        }
        times = 0;
        while ((scale * (max_y-min_y)) > (view_height * 0.99)){
            if(times>9)break;
            scale *= zoom;
            times +=1;
        }

        // The grid box starts at x 362 (0.6 of the width plus 5), the same left edge as the frame
        // drawn below.
        drawGrid(canvas, center_min_x, center_min_y, true, offset_x, offset_y, view_height, view_width, scale, (canvas.getWidth()*0.6f)+5, 50+75, mHole.imperial);

        // Draw t_hole path
        DashPathEffect pathEffect = new DashPathEffect(new float[]{5,2},1);
        path.setPathEffect(pathEffect);
        path.setColor(Color.parseColor("#0000ff"));
        path.setStrokeWidth(1f);
        // Same mapping as in the side view: dashed blue collar-to-planned-toe line first, then the
        // red measured path drawn over it.
        canvas.drawLine((float)((mBackView[0][0]-center_min_x)*scale)+offset_x, -(float)((mBackView[0][1]-center_min_y)*scale)+offset_y, (float)((mBackView[mHole.survey.size()][0]-center_min_x)*scale)+offset_x, -(float)((mBackView[mHole.survey.size()][1]-center_min_y)*scale)+offset_y, path);
        path.setPathEffect(null);

        path.setColor(Color.parseColor("#ff0000"));
        path.setStrokeWidth(1f);
        path.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float)((mBackView[0][0]-center_min_x)*scale)+offset_x, -(float)((mBackView[0][1]-center_min_y)*scale)+offset_y, 2, path);
        for(int i = 1; i < mHole.survey.size();i++){
            Log.d("Draw Circle","x: "+((mBackView[i][0]-center_min_x)*scale)+offset_x+" y: "+ (-(float)(((mBackView[i][1]-center_min_y)*scale)+offset_y)));
            path.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float)(((mBackView[i][0]-center_min_x)*scale) + offset_x), -(float)((mBackView[i][1]-center_min_y)*scale)+offset_y, 2, path);
            path.setStyle(Paint.Style.STROKE);
            canvas.drawLine((float)(((mBackView[i][0]-center_min_x)*scale) + offset_x), -(float)((mBackView[i][1]-center_min_y)*scale)+offset_y, (float)(((mBackView[i-1][0]-center_min_x)*scale) + offset_x), -(float)((mBackView[i-1][1]-center_min_y)*scale)+offset_y, path);
        }

        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.parseColor("#cecece"));
        border.setStrokeWidth(0.5f);

        t.setTextAlign(Paint.Align.LEFT);
        t.setColor(Color.parseColor("#ffffff"));

        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.parseColor("#cecece"));

        // 20+width-40 is 575, so the frame ends 20 points from the right page edge, like the
        // header's separator line.
        canvas.drawRect((canvas.getWidth()*0.6f)+5, 50+75, 20+canvas.getWidth()-40, (canvas.getHeight()*0.6f)-25, border);

        border.setStyle(Paint.Style.FILL);
        border.setColor(Color.parseColor("#931913"));
        canvas.drawRect((canvas.getWidth()*0.6f)+5, 50+75, (canvas.getWidth()*0.6f)+44, 50+75+12, border);

        canvas.drawText("Back View", (canvas.getWidth()*0.6f)+7, 125+8, t);

    }

    /**
     * Plan view of the raw survey X and Y with the collar at the origin, the planned hole
     * direction, and circles for the furthest measured and the planned horizontal reach. It also
     * draws a triangle legend and writes the deviation values. Its working values live in fields
     * that are reset on each call.
     */
    void drawTopView(Canvas canvas, hole mHole){

        Paint t = new Paint();
        t.setTextSize(7);
        t.setTextAlign(Paint.Align.LEFT);
        t.setTypeface(Typeface.create(roboto_regular, Typeface.NORMAL));

        Paint path = new Paint();
        path.setStrokeWidth(2f);
        path.setStyle(Paint.Style.STROKE);
        path.setFlags(Paint.ANTI_ALIAS_FLAG);
        path.setColor(Color.parseColor("#ff0000"));

        float view_width = ((canvas.getWidth()*0.6f) - 5) - 20;
        float view_height = ((canvas.getHeight()-20) - (canvas.getHeight()*0.6f)) + 15;

        float offset_x = 20 + (view_width/2); // posição do eixo horizontal no plano cartesiano
        float offset_y = (canvas.getHeight()*0.6f)-15 + (view_height/2); // posição do eixo vertical no plano cartesiano

        // The list is referenced, not copied, so dataPoints is the hole's own survey list.
        dataPoints = mHole.survey;
        eD = new EuclideanDistance();

        r_hole = 0f;
        // t_hole is the planned horizontal reach, length*sin(angle). maxDistance starts from it so
        // the scale covers the planned circle even when every measured point lies closer.
        maxDistance = mHole.length*Math.sin(Math.toRadians(mHole.angle));

        t_hole = mHole.length*Math.sin(Math.toRadians(mHole.angle));

        // Calculando t_hole com azimute
        newX = 0 * Math.cos( Math.toRadians(-mHole.azimuth)) - 1 * Math.sin(Math.toRadians(-mHole.azimuth));
        newY = 0 * Math.sin(Math.toRadians(-mHole.azimuth)) + 1 * Math.cos(Math.toRadians(-mHole.azimuth));

        // The lines above rotate the unit vector (0,1) by -azimuth, which gives (sin azimuth, cos
        // azimuth). E.g. azimuth 90, length 20 and angle 30 give t_hole 10 and a planned toe at
        // about (10, 0), drawn to the right of the collar.
        newX = newX*t_hole;
        newY = newY*t_hole;

        t_hole = mHole.length * Math.sin(Math.toRadians(mHole.angle));
        newX = 0 * Math.cos(Math.toRadians(-mHole.azimuth)) - 1 * Math.sin(Math.toRadians(-mHole.azimuth));
        newY = 0 * Math.sin(Math.toRadians(-mHole.azimuth)) + 1 * Math.cos(Math.toRadians(-mHole.azimuth));

        newX = newX*t_hole;
        newY = newY*t_hole;

        // Index 0 is skipped. Each later point's horizontal distance from the origin updates the
        // largest measured reach r_hole, and maxDistance ends as the larger of t_hole and r_hole.
        for(int i = 1; i < dataPoints.size();i++){

            double[] x = new double[]{0,0};
            double[] y = new double[]{dataPoints.get(i).X, dataPoints.get(i).Y};

            double distance = eD.compute(x,y);

            if(r_hole < distance){
                r_hole = distance;
            }

            if(distance > maxDistance){
                maxDistance = distance;
            }

        }

        // The larger circle's radius becomes 0.35 of the view width: with width 332 and
        // maxDistance 10, scale is 11.62 and the radius is 116.2 points.
        double scale = (view_width / (float)maxDistance / 2) * 0.7f;

        DashPathEffect pathEffect = new DashPathEffect(new float[]{5,2},1);

        // With a zero centre and drawCenter false, the grid has no bold axes, and drawGrid skips
        // its side number strips.
        drawGrid(canvas, 0, 0, false, offset_x, offset_y, view_height, view_width, scale, 20, (canvas.getHeight()*0.6f)-15, mHole.imperial);

        t_hole_paint.setPathEffect(pathEffect);
        // The planned line starts at the plot centre. Y is negated so that positive Y, the "N"
        // direction labelled below, points up.
        canvas.drawLine((float)((0*scale)+offset_x), (float)((0*scale)+offset_y), (float)((newX*scale)+offset_x), (float)((-newY*scale)+offset_y), t_hole_paint);

        path.setColor(Color.parseColor("#ff0000"));
        path.setStrokeWidth(1f);

        // Raw survey coordinates are scaled about the same origin as the planned line, so both
        // share the collar at the plot centre.
        for(int i = 1; i < dataPoints.size();i++){
            canvas.drawLine((float)((dataPoints.get(i).X*scale)+offset_x), (float)((-dataPoints.get(i).Y*scale)+offset_y), (float)((dataPoints.get(i-1).X*scale)+offset_x),  (float)(-(dataPoints.get(i-1).Y*scale)+offset_y), path);
        }

        circle_outline.setStrokeWidth(1f);
        circle_outline.setPathEffect(null);

        // Solid circle for the furthest measured reach, dashed circle for the planned reach, both
        // centred on the collar.
        canvas.drawCircle(offset_x, offset_y, (float)(r_hole*scale), circle_outline);

        circle_outline.setPathEffect(pathEffect);
        circle_outline.setStrokeWidth(1f);
        canvas.drawCircle(offset_x, offset_y, (float)(t_hole*scale), circle_outline);


        text.setTextSize(8);
        // The r_hole label sits at the right end of its radius and the t_hole label at the left
        // end of its radius. Which circle is larger decides whether each label is aligned outward
        // or inward of its own point.
        if( t_hole < r_hole ){
            text.setTextAlign(Paint.Align.LEFT);

            if(mHole.imperial){
                canvas.drawText(""+df.format((r_hole*3.28084))+" ft", (float)((r_hole*scale)+5)+offset_x, offset_y, text);
            }else{
                canvas.drawText(""+df.format(r_hole)+" m", (float)((r_hole*scale)+5)+offset_x, offset_y, text);
            }

        }else{
            text.setTextAlign(Paint.Align.RIGHT);
            if(mHole.imperial){
                canvas.drawText(""+df.format((r_hole*3.28084))+" ft", (float)((r_hole*scale)-5)+offset_x, offset_y, text);
            }else{
                canvas.drawText(""+df.format(r_hole)+" m", (float)((r_hole*scale)-5)+offset_x, offset_y, text);
            }

        }

        if( t_hole < r_hole ){
            text.setTextAlign(Paint.Align.LEFT);
            if(mHole.imperial){
                canvas.drawText(""+df.format(t_hole*3.28084)+" ft", offset_x-(float)(t_hole*scale)+5, offset_y, text);
            }else{
                canvas.drawText(""+df.format(t_hole)+" m", offset_x-(float)(t_hole*scale)+5, offset_y, text);
            }
        }else{
            text.setTextAlign(Paint.Align.RIGHT);
            if(mHole.imperial){
                canvas.drawText(""+df.format(t_hole*3.28084)+" ft", offset_x-(float)(t_hole*scale)-5, offset_y, text);
            }else{
                canvas.drawText(""+df.format(t_hole)+" m", offset_x-(float)(t_hole*scale)-5, offset_y, text);
            }
        }


        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(8);
        // "N" is placed 10 points above the top of the larger circle.
        canvas.drawText("N", offset_x, -(float)(maxDistance*scale)-10+offset_y, text);

        circle_outline.setPathEffect(null);

        // Right-angle legend with its corner at (50, 802): 50-point horizontal and vertical legs
        // and a hypotenuse. The 3D deviation is written beside the hypotenuse, the depth
        // difference left of the vertical leg and the horizontal distance under the base.
        canvas.drawLine(50, (canvas.getHeight()-20)-20, 50+50, (canvas.getHeight()-20)-20, circle_outline);
        canvas.drawLine(50, (canvas.getHeight()-20)-20, 50, (canvas.getHeight()-20)-20-50, circle_outline);
        canvas.drawLine(50, (canvas.getHeight()-20)-20-50, 50+50, (canvas.getHeight()-20)-20, circle_outline);


        // Deviation difference
        double lastX = dataPoints.get(dataPoints.size()-1).X;
        double lastY = dataPoints.get(dataPoints.size()-1).Y;
        double lastZ = dataPoints.get(dataPoints.size()-1).Z;

        // The planned toe is computed inline with the same direction as newX/newY, and Z is
        // negative below the collar. E.g. length 20, angle 30, azimuth 90 gives (10, 0, -17.32).
        double toeX = -(mHole.length*Math.sin(Math.toRadians(mHole.angle))*Math.sin(Math.toRadians(-mHole.azimuth)));
        double toeY = mHole.length*Math.sin(Math.toRadians(mHole.angle))*Math.cos(Math.toRadians(-mHole.azimuth));
        double toeZ = -(mHole.length*Math.cos(Math.toRadians(mHole.angle)));

        // With that toe and a last survey point at (8.5, 2, -16.32): horizontal distance is
        // sqrt(1.5²+2²) = 2.5, depth difference is 1.0 and deviationDiff is sqrt(7.25) ≈ 2.69,
        // printed as "2.7 m".
        double deviationDiff = Math.sqrt(Math.pow(toeX-lastX,2f)+Math.pow(toeY-lastY,2f)+Math.pow(toeZ-lastZ,2f));

        // Horizontal Distance
        double horizontal_distance = Math.sqrt(Math.pow(toeX-lastX,2f)+Math.pow(toeY-lastY,2f));

        text.setTextAlign(Paint.Align.LEFT);
        if(mHole.imperial){
            canvas.drawText(df.format(deviationDiff*3.28084)+" ft", 50+35, canvas.getHeight()-60, text);
            // Drawn with headerText, which is still right-aligned at size 8 from drawHeader, so it
            // lands under the two average lines at y 85.
            canvas.drawText("Deviation Difference: "+df.format(deviationDiff*3.28084) +" ft", canvas.getWidth()-20, 50+15+20, headerText);
        }else{
            canvas.drawText(""+df.format(deviationDiff)+" m", 50+35, canvas.getHeight()-60, text);
            canvas.drawText("Deviation Difference: "+df.format(deviationDiff) +" m", canvas.getWidth()-20, 50+15+20, headerText);
        }

        // The vertical component of the deviation. Imperial output multiplies metres by 3.28084,
        // e.g. 2.5 m prints as "8.2 ft".
        String depth = ""+df.format(Math.abs(lastZ-toeZ));
        if(mHole.imperial){
            depth = ""+df.format(Math.abs(lastZ-toeZ)*3.28084);
        }
        text.setTextAlign(Paint.Align.RIGHT);
        if(mHole.imperial){
            canvas.drawText(depth+" ft", 50-2, canvas.getHeight()-60, text);
        }else{
            canvas.drawText(depth+" m", 50-2, canvas.getHeight()-60, text);
        }

        String horizontal = df.format(horizontal_distance);
        if(mHole.imperial){
            horizontal = df.format(horizontal_distance*3.28084);
        }

        text.setTextAlign(Paint.Align.CENTER);

        if(mHole.imperial){
            canvas.drawText(horizontal+" ft", 75, (canvas.getHeight()-20)-20+10, text);
        }else{
            canvas.drawText(horizontal+" m", 75, (canvas.getHeight()-20)-20+10, text);
        }


        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.parseColor("#cecece"));
        border.setStrokeWidth(0.5f);

        t.setTextAlign(Paint.Align.LEFT);
        t.setColor(Color.parseColor("#ffffff"));

        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.parseColor("#cecece"));
        // The frame spans y 490.2 to 822. Its tab bottom, 0.65*842-45, is 502.3, so the tab is
        // about 12 points high like the others.
        canvas.drawRect(20, (canvas.getHeight()*0.6f)-15, (canvas.getWidth()*0.6f)-5, canvas.getHeight()-20, border);

        border.setStyle(Paint.Style.FILL);
        border.setColor(Color.parseColor("#931913"));
        canvas.drawRect(20, (canvas.getHeight()*0.6f)-15, 20+36, (canvas.getHeight()*0.65f)-45, border);

        canvas.drawText("Top View", 23, (canvas.getHeight()*0.6f)-7, t);


    }

    /**
     * Used only by drawTopView and reassigned on every call, so values from one hole's page do not
     * carry into the next.
     */
    EuclideanDistance eD;
    ArrayList<deviation_xy> dataPoints;
    double r_hole = 0f;
    double t_hole = 0f;
    double maxDistance;

    double newX;
    double newY;

    /**
     * Draws the table in the lower-right box, one row per getResume entry, in six 36-point columns
     * starting at x 362. Rows are 15 points apart, the first row spanning y 502.2 to 517.2.
     */
    void drawInfo(Canvas canvas, hole mHole){

        // The field itself is replaced, so from this point on every later page's header and top
        // view also format with up to two decimals, e.g. 7.256 prints as "7.26" instead of "7.3".
        df = new DecimalFormat("0.##");

        Paint t = new Paint();
        t.setTextSize(7);
        t.setTextAlign(Paint.Align.LEFT);
        t.setTypeface(Typeface.create(roboto_regular, Typeface.NORMAL));

        Paint text = new Paint();
        text.setTextSize(7);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(roboto_bold, Typeface.NORMAL));

        Paint data = new Paint();
        data.setTextSize(7);
        data.setTextAlign(Paint.Align.CENTER);
        data.setTypeface(Typeface.create(roboto_regular, Typeface.NORMAL));

        Paint rect = new Paint();
        rect.setStyle(Paint.Style.FILL);
        rect.setColor(Color.parseColor("#eeeeee"));


        canvas.drawRect( canvas.getWidth()*0.6f+5, (canvas.getHeight()*0.6f)-15, (canvas.getWidth()-20), (canvas.getHeight()*0.6f)-3, rect);

        canvas.drawText("#", canvas.getWidth()*0.6f+7+20, (canvas.getHeight()*0.6f)-7, text);
        canvas.drawText("Angle", (canvas.getWidth()*0.6f+5)+36+18, (canvas.getHeight()*0.6f)-7, text);
        canvas.drawText("Azimuth", (canvas.getWidth()*0.6f+5)+72+18, (canvas.getHeight()*0.6f)-7, text);
        canvas.drawText("\u0394X", (canvas.getWidth()*0.6f+5)+108+18, (canvas.getHeight()*0.6f)-7, text);
        canvas.drawText("\u0394Y", (canvas.getWidth()*0.6f+5)+144+18, (canvas.getHeight()*0.6f)-7, text);
        canvas.drawText("\u0394Z", (canvas.getWidth()*0.6f+5)+180+18, (canvas.getHeight()*0.6f)-7, text);


        rect.setStyle(Paint.Style.STROKE);
        rect.setStrokeWidth(1f);

        // getResume reorders and reassigns mHole.steps as a side effect before pairing steps with
        // segments.
        ArrayList<deviation_resume> resume = getResume(mHole);

        // Distances are converted with the metres-to-feet factor. Angles and positions are printed
        // unconverted.
        double m = 1;
        if(mHole.imperial){
            m = 3.28084;
        }

        for(int i = 1; i <= resume.size(); i++){

            canvas.drawRect( canvas.getWidth()*0.6f+5, (canvas.getHeight()*0.6f)-15-3+i*15, (canvas.getWidth()-20), (canvas.getHeight()*0.6f)-3+i*15, rect);

            canvas.drawText(df.format(resume.get(i-1).hole_pos), canvas.getWidth()*0.6f+5+18, (canvas.getHeight()*0.6f)-7+i*15, data);
            canvas.drawText(df.format(resume.get(i-1).angle), (canvas.getWidth()*0.6f+5)+36+18, (canvas.getHeight()*0.6f)-7+i*15, data);

            // The blast's magnetic correction is added, then the result is wrapped once: 350+15 =
            // 365 becomes 5, and 10-15 = -5 becomes 355. Exactly 360 stays 360.
            double azimuth = resume.get(i-1).azimuth+mBlast.magnectic_correction;

            if(azimuth > 360){
                azimuth = azimuth - 360f;
            }

            if(azimuth < 0){
                azimuth = azimuth + 360f;
            }

            canvas.drawText(df.format(azimuth), (canvas.getWidth()*0.6f+5)+72+18, (canvas.getHeight()*0.6f)-7+i*15, data);
            canvas.drawText(df.format(resume.get(i-1).delta_x*m), (canvas.getWidth()*0.6f+5)+108+18, (canvas.getHeight()*0.6f)-7+i*15, data);
            canvas.drawText(df.format(resume.get(i-1).delta_y*m), (canvas.getWidth()*0.6f+5)+144+18, (canvas.getHeight()*0.6f)-7+i*15, data);
            canvas.drawText(df.format(resume.get(i-1).delta_z*m), (canvas.getWidth()*0.6f+5)+180+18, (canvas.getHeight()*0.6f)-7+i*15, data);

        }

        // The five column separators run from the top of the first row (502.2) to the bottom of
        // the last one (502.2 + 15*rows).
        canvas.drawLine( canvas.getWidth()*0.6f+5+36, (canvas.getHeight()*0.6f)-15-3+15,  canvas.getWidth()*0.6f+5+36, (canvas.getHeight()*0.6f)-3+15*resume.size(), rect);
        canvas.drawLine( canvas.getWidth()*0.6f+5+72, (canvas.getHeight()*0.6f)-15-3+15,  canvas.getWidth()*0.6f+5+72, (canvas.getHeight()*0.6f)-3+15*resume.size(), rect);
        canvas.drawLine( canvas.getWidth()*0.6f+5+108, (canvas.getHeight()*0.6f)-15-3+15,  canvas.getWidth()*0.6f+5+108, (canvas.getHeight()*0.6f)-3+15*resume.size(), rect);
        canvas.drawLine( canvas.getWidth()*0.6f+5+144, (canvas.getHeight()*0.6f)-15-3+15,  canvas.getWidth()*0.6f+5+144, (canvas.getHeight()*0.6f)-3+15*resume.size(), rect);
        canvas.drawLine( canvas.getWidth()*0.6f+5+180, (canvas.getHeight()*0.6f)-15-3+15,  canvas.getWidth()*0.6f+5+180, (canvas.getHeight()*0.6f)-3+15*resume.size(), rect);


        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.parseColor("#cecece"));
        border.setStrokeWidth(0.5f);

        t.setTextAlign(Paint.Align.LEFT);
        t.setColor(Color.parseColor("#ffffff"));

        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.parseColor("#cecece"));
        canvas.drawRect(canvas.getWidth()*0.6f+5, (canvas.getHeight()*0.6f)-15, (canvas.getWidth()-20), canvas.getHeight()-20, border);

        border.setStyle(Paint.Style.FILL);
        border.setColor(Color.parseColor("#931913"));
        canvas.drawRect(canvas.getWidth()*0.6f+5, (canvas.getHeight()*0.6f)-15, canvas.getWidth()*0.6f+21, (canvas.getHeight()*0.65f)-45, border);

        // The tab is 16 points wide, which fits the short "Info" caption.
        canvas.drawText("Info", canvas.getWidth()*0.6f+7, (canvas.getHeight()*0.6f)-7, t);

    }

    /**
     * Draws grid lines one data unit apart (1.524 units in imperial mode), clipped to the box at
     * (bt_cx, bt_cy) of the given width and height. Line i lines up with data value i on x and -i
     * on y, given the mapping the views use.
     */
    void drawGrid(Canvas canvas, double mid_x, double mid_y, boolean drawCenter, float cx0, float cy0, float height, float width, double scale, float bt_cx, float bt_cy, boolean imperial){

        // Lines are tried from -floor_y to floor_y around the centre. E.g. height 355.2 at scale
        // 5.68 gives 62, so 125 candidates, and the range check drops those outside the box.
        int floor_y = (int) Math.floor((height) / scale); // quantidade de linhas horizontais que cabem na tela
        int top_floor_y = -floor_y;

        for(int i = top_floor_y; i<=floor_y; i++){
            if(i==0 && drawCenter){
                grid.setStrokeWidth(1f);
                grid.setColor(Color.parseColor("#000000"));
            }else{
                grid.setStrokeWidth(0.5f);
                grid.setColor(Color.parseColor("#cecece"));
            }
            if(imperial){
                double tmp_y = (cy0+(mid_y*scale))+(scale*i*1.524);
                if(tmp_y > bt_cy && tmp_y < bt_cy+height){
                    canvas.drawLine( bt_cx, (float) (tmp_y) , bt_cx+width, (float)(tmp_y), grid);
                }

            }else{
                // Adding mid_y*scale is what aligns the lines with whole data values: a point
                // drawn at -(v-mid)*scale+cy0 falls on line i exactly when v = -i.
                double tmp_y = (cy0+(mid_y*scale))+(scale*i);
                if(tmp_y > bt_cy && tmp_y < bt_cy+height){
                    canvas.drawLine( bt_cx, (float) (tmp_y) , bt_cx+width, (float)(tmp_y), grid);
                }

            }

        }

        int floor_x = (int) Math.floor((width)/ scale); // quantidade de linhas verticais que cabem na tela
        int top_floor_x = -floor_x;

        for(int i = top_floor_x; i<=floor_x; i++){
            if(i==0 && drawCenter){
                grid.setStrokeWidth(1f);
                grid.setColor(Color.parseColor("#000000"));
            }else{
                grid.setStrokeWidth(0.5f);
                grid.setColor(Color.parseColor("#cecece"));
            }
            if(imperial){
                double tmp_x = (cx0+(0*scale)-(mid_x*scale))+(scale*i*1.524);
                if(tmp_x>bt_cx && tmp_x < bt_cx+width){
                    canvas.drawLine( (float) (tmp_x) , bt_cy, (float)(tmp_x), bt_cy+height, grid);
                }
            }else{
                double tmp_x = (cx0+(0*scale)-(mid_x*scale))+(scale*i);
                if(tmp_x>bt_cx && tmp_x < bt_cx+width){
                    canvas.drawLine( (float) (tmp_x) , bt_cy, (float)(tmp_x), bt_cy+height, grid);
                }
            }

        }

        // Number strips are only drawn when the centre is not the origin, so the top view, which
        // passes (0,0), gets no labels.
        if(mid_x!=0 || mid_y!=0){

            text.setTextSize(5);
            text.setTextAlign(Paint.Align.CENTER);

            Rect bounds = new Rect();
            String digits = "000";
            // Half the height of "0" is added to each baseline so the centred number sits
            // vertically on its line.
            text.getTextBounds(digits, 0, 1, bounds);
            int textHeight = Math.abs(bounds.height());
            textHeight = textHeight/2;

            Paint rect = new Paint();
            rect.setColor(Color.parseColor("#eeeeee"));
            rect.setStyle(Paint.Style.FILL);

            // Left YZ Rectangle
            canvas.drawRect( bt_cx, bt_cy, bt_cx+12, bt_cy+height, rect);

            // Right YZ Rectangle
            canvas.drawRect( bt_cx+width-12, bt_cy, bt_cx+width, bt_cy+height, rect);

            for(int i = top_floor_y; i<=floor_y; i++){
                if(imperial){
                    double tmp_y = (cy0+(mid_y*scale))+(scale*i*1.524f);
                    if(tmp_y > bt_cy && tmp_y < bt_cy+height){
                        // Imperial labels step by five per line while metric labels step by one.
                        // Both print the absolute value, so each side of zero reads upward from 0.
                        int n = 5*i;
                        String number = String.valueOf(Math.abs(n));
                        canvas.drawText(number, bt_cx+6, (float)(tmp_y+textHeight), text);
                        canvas.drawText(String.valueOf(Math.abs(n)), (bt_cx+width)-6, (float)(tmp_y+textHeight), text);

                    }
                }else{
                    double tmp_y = (cy0+(mid_y*scale))+(scale*i);
                    if(tmp_y > bt_cy && tmp_y < bt_cy+height){
                        int n = i;
                        String number = String.valueOf(Math.abs(n));
                        canvas.drawText(number, bt_cx+6, (float)(tmp_y+textHeight), text);
                        canvas.drawText(String.valueOf(Math.abs(n)), (bt_cx+width)-6, (float)(tmp_y+textHeight), text);
                    }
                }


            }


        }

    }

    /**
     * Builds a new list, so the input list keeps its order.
     */
    public ArrayList<step> reverseArrayList(ArrayList<step> alist)
    {
        // Arraylist for reverse order elements
        ArrayList<step> revArrayList = new ArrayList<step>();
        for (int i = alist.size() - 1; i >= 0; i--) {

            // Append the elements in reverse order
            revArrayList.add(alist.get(i));
        }

        // Return the reversed arraylist
        return revArrayList;
    }

    /**
     * Orders steps by descending timestamp (newest first). Equal timestamps compare as 0, and
     * Collections.sort is stable, so their existing order is kept.
     */
    public class CustomComparator implements Comparator<step> {
        @Override
        public int compare(step o1, step o2) {
            if(o1.timestamp < o2.timestamp){
                return 1;
            }else if(o1.timestamp > o2.timestamp){
                return -1;
            }else{
                return 0;
            }
        }
    }

    /**
     * The input list is sorted in place. Uphole holes return that same list newest first; other
     * holes get a new list, oldest first.
     */
    ArrayList<step> orderSteps(ArrayList<step> steps, boolean uphole){

        // visto que o CustomComparator organiza do maior para o menor
        // se a perfuração for descendente (+Z) ordenaremos esta em ordem crescente
        // porém se for ascendente (-Z) ordenaremos em ordem decrescente

        Collections.sort(steps, new CustomComparator()); // ordenando
        if(uphole){
            return steps;
        }else{ // se não for uphole reverte
            return reverseArrayList(steps);
        }

    }

    /**
     * Pairs each point-to-point difference from mVini.getDifferences (survey points plus planned
     * toe) with the step at the same index of the reordered step list. Each entry is then numbered
     * 1, 2, 3... in list order.
     */
    public ArrayList<deviation_resume> getResume(hole mHole){

        // ordena os passos para que ângulo e azimute correspondam aos pontos do furo
        mHole.steps  = orderSteps(mHole.steps, mHole.uphole);

        double[][] mPoints = new double[mHole.survey.size()+1][3];
        double[] mToe = mVini.getToePosition(mHole.length, mHole.angle, mHole.azimuth);
        mPoints[mHole.survey.size()] = mToe;
        for(int i = 0; i < mHole.survey.size();i++){
            mPoints[i][0] = mHole.survey.get(i).X;
            mPoints[i][1] = mHole.survey.get(i).Y;
            mPoints[i][2] = mHole.survey.get(i).Z;
        }

        double difference[][] = mVini.getDifferences(mPoints);

        // o primeiro elemento tem que ser desconsiderado pois corresponde ao Collar -> primeiro ponto
        double[][] diffFromCollar = Arrays.copyOfRange(difference,1, difference.length);

        ArrayList<deviation_resume> resume = new ArrayList<deviation_resume>();

        int n=0;

        // Entry n takes angle, heading and stability from steps.get(n), so the step order set
        // above decides which reading belongs to which segment.
        for(double[] diff : diffFromCollar){

            if(mHole.steps.size()>0){
                // The number of steps must be at least the number of segments, or get(n) throws.
                resume.add(new deviation_resume(diff[0],diff[1],diff[2],mHole.steps.get(n).angle, mHole.steps.get(n).heading, mHole.steps.size()-n, mHole.steps.get(n).stable));
            }else{
                // With no steps recorded, angle and heading are passed as -1.0, stability as true,
                // and 0-n as the sixth argument.
                resume.add(new deviation_resume(diff[0],diff[1],diff[2],-1.0, -1.0, mHole.steps.size()-n, true));
            }

            n++;
        }

        // n2 counts down from the list size, so hole_pos becomes x-n2+1 = 1 for the first entry, 2
        // for the second, and so on up to the list size.
        int x = resume.size();

        int n2 = resume.size();
        for(deviation_resume d : resume){
            d.hole_pos = x - n2 + 1;
            n2--;
        }

        return resume;


    }



    /**
     * Returns true only when the file write succeeds; the document is closed either way. The file
     * name is the blast name with spaces and slashes replaced, e.g. "Pit 3/North" gives
     * "Pit_3_North_report.pdf", and openPdf and shareSheet rebuild that same path.
     */
    private boolean createPdf() {

        // Create new PDF document
        PdfDocument pdfDocument = new PdfDocument();


        // Only holes with at least two survey points get a page. Holes without them are skipped
        // silently. Every page is given page number 1.
        for(hole mHole : mBlast.holes){
            //Start a new page

            if(mHole.survey.size() > 1){

                // 595 x 842 pontos -> formato A4 (210 mm x 297 mm)
                PdfDocument.Page page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(595, 842, 1).create());
                // PdfDocument allows one open page at a time, so each page is finished before the
                // next startPage. drawHeader must run before drawTopView, which reuses headerText,
                // and drawInfo's format change then affects later pages.
                Canvas canvas = page.getCanvas();

                drawHeader(canvas, mHole);
                drawSideView(canvas, mHole);
                drawBackView(canvas, mHole);
                drawTopView(canvas, mHole);
                drawInfo(canvas, mHole);

                // Finish page
                pdfDocument.finishPage(page);
                Log.d("Page Done","Number "+mHole.nu);

            }

        }


        // Create PDF file
        File file = new File(appContext.getExternalFilesDir(null).toString() + "/"+mBlast.blast_name.replace(" ", "_").replace("/", "_")+"_report.pdf");

        // Write PDF content to file; a failed write returns false, so the viewer and the share
        // button are not offered.
        boolean written = true;
        try (FileOutputStream out = new FileOutputStream(file)) {
            pdfDocument.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            written = false;
        }

        // Close PDF document
        pdfDocument.close();
        return written;
    }

    /**
     * Rebuilds the path with the same formula as createPdf; only call this after a successful
     * write, as onPostExecute does.
     */
    private void openPdf(){
        File file = new File(getActivity().getExternalFilesDir(null).toString() + "/"+mBlast.blast_name.replace(" ", "_").replace("/", "_")+"_report.pdf");
        pdfViewer.fromFile(file).load();
    }


    /**
     * Shares the report file as application/pdf through a chooser. The share button is only
     * enabled after the file was written.
     */
    private void shareSheet(){


        // An empty builder installs a VM policy with no detections enabled, replacing whatever
        // policy the process had.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // The authority string must match the FileProvider declared for the app, and the file must
        // lie in a path that provider exposes, or getUriForFile throws.
        Uri path = FileProvider.getUriForFile(getActivity(), "com.evlalor.o_pitdev.fileprovider", new File(getActivity().getExternalFilesDir(null).toString() + "/"+mBlast.blast_name.replace(" ", "_").replace("/", "_")+"_report.pdf"));
        getActivity().getExternalFilesDir(null).toString();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Borehole Survey Analysis Report of Blast "+mBlast.blast_name);
        intent.setType("application/pdf");
        startActivity(Intent.createChooser(intent, null));

    }

    /**
     * Runs createPdf off the main thread. The UI steps before and after run on the main thread.
     */
    class createReportPDF extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The share button stays disabled and the viewer hidden until the write succeeds; on
            // failure they are never re-enabled.
            mShare.setEnabled(false);
            mShare.setBackgroundResource(R.drawable.bt_wait);
            mShare.setTextColor(getResources().getColor(R.color.colorAccent));

            pdfViewer.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The file is fully written here; the viewer loads it on the UI thread afterwards.
            return createPdf();
        }


        @Override
        protected void onPostExecute(Boolean written) {
            super.onPostExecute(written);
            // If the fragment was detached while the file was being written, the views and
            // resources are skipped.
            if (!isAdded()) return;
            if (!written) {
                mPBLoading.setVisibility(View.GONE);
                Snackbar.make(pdfViewer, "The report could not be written", Snackbar.LENGTH_LONG).show();
                return;
            }
            openPdf();


            mShare.setEnabled(true);
            mShare.setTextColor(Color.parseColor("#ffffff"));
            mShare.setBackgroundResource(R.drawable.bt_go);

            mPBLoading.setVisibility(View.GONE);

            pdfViewer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Reads "report.pdf" from the app's external files directory, encodes it as Base64 and posts
     * it as a form field through the Volley queue. Both response listeners are empty, so the
     * outcome is not reported anywhere.
     */
    private void uploadPdf(){

        File file = new File( getActivity().getExternalFilesDir(null).toString()+"/report.pdf");

        // The file length is cast to int and read with a single read call. If the file is missing,
        // the exception is printed and the zero-length array is encoded.
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // DEFAULT flags insert line breaks into the Base64 text every 76 characters.
        final String encodedPDF = Base64.encodeToString(bytes, Base64.DEFAULT);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://reports.example/base64_to_pdf.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }){

            // Volley sends these parameters as a form-encoded POST body.
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                params.put("dev_report_b64",encodedPDF);
                return params;
            }
        };

        queue.add(stringRequest);

    }


}
