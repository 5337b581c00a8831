/*
 * Application subclass that holds the blast, hole and project currently in use, plus a shared list
 * of probe measurements, so screens reach them through getApplication() instead of passing them
 * between each other.
 */
package com.evlalor.o_pitdev.services;

import android.app.Application;

import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.probe_measurement;
import com.evlalor.o_pitdev.data_structures.project;
import com.rohitss.uceh.UCEHandler;

import java.util.ArrayList;

public class App extends Application {
    public static final String CHANNEL_ID = "exampleServiceChannel";
    blast mBlast;
    hole mHole;
    project mProject;
    public ArrayList<probe_measurement> mList;

    boolean uploadPending = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers UCEHandler for uncaught exceptions before any other setup.
        new UCEHandler.Builder(this).build();
        mList = new ArrayList<>();
    }

    public void setBlast(blast blast){
        mBlast = blast;
    }

    /**
     * Returns null until setBlast has been called.
     */
    public blast getBlast(){
        return mBlast;
    }

    public void setHole(hole hole){
        mHole = hole;
    }

    public hole getHole() {
        return mHole;
    }

    public void setProject(project project){
        mProject = project;
    }

    public project getProject() {
        return mProject;
    }
}
