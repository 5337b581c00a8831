/*
 * Keeps the app's projects, blasts and holes as Gson JSON files under the app's internal files
 * directory. project_list.json sits at the root, and each project folder named by its server id
 * holds blast_list.json plus one <id>.json per blast. A "local" folder holds offline blasts, and a
 * project id of "0" maps to it in get_blast and delete_blast. probe_data appends raw probe
 * readings to probe_dump.json. match then looks up a hole's step timestamps in that dump and hands
 * the hole to save_hole, which rewrites it into its blast through save_blast. Readers swallow
 * IOException and return null, and several methods cast the context to MainActivity or to an
 * Activity whose application is App.
 */
package com.evlalor.o_pitdev.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.blasts;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.deviation.quarterion;
import com.evlalor.o_pitdev.data_structures.project;
import com.evlalor.o_pitdev.services.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class file_manager {
    /**
     * One Gson instance, shared by every read and write in this class.
     */
    Gson gson;

    private Context context;
    /**
     * Used only by match, which passes each matched probe reading to it.
     */
    mathvini mVini;
    /**
     * The context supplies getFilesDir for every path; match and save_blast also cast it to
     * MainActivity, so those calls need that activity.
     */
    public file_manager(Context context){
        this.context = context;
        gson = new Gson();
        mVini = new mathvini();
    }

    /**
     * Returns true once the zip is written, and false after printing the stack trace on any
     * exception. The output file is closed by try-with-resources.
     */
    public boolean zipFileAtPath(String sourcePath, String toLocation) {
        final int BUFF = 2048;

        File sourceFile = new File(sourcePath);
        try (FileOutputStream dest = new FileOutputStream(toLocation);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {
            // Set only in the single-file branch; the folder branch opens its own streams in
            // zipSubFolder.
            BufferedInputStream origin = null;
            if (sourceFile.isDirectory()) {
                // Entry names are cut at the length of the source's parent path, so they keep the
                // source folder's own name as their first segment.
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFF];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFF);

                // A single file is stored under its bare name, with no folders.
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                entry.setTime(sourceFile.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;

                try {
                    // Copies in 2048-byte chunks until read returns -1 at end of file.
                    while ((count = origin.read(data, 0, BUFF)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Closed in finally so the input handle is released even when writing the
                    // entry fails.
                    origin.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void zipSubFolder(ZipOutputStream out, File folder,
                              int basePathLength) throws IOException {

        final int BUFF = 2048;

        // Subfolders recurse with the same basePathLength, so every entry stays relative to the
        // top folder's parent. An empty folder adds no entry. listFiles returns null if the folder
        // cannot be listed.
        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                // For a parent "/a" (length 2) and file "/a/b/c.json", this gives "/b/c.json",
                // keeping the leading separator.
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                byte data[] = new byte[BUFF];
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFF);
                ZipEntry entry = new ZipEntry(relativePath);
                entry.setTime(file.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;

                try {
                    while ((count = origin.read(data, 0, BUFF)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        }
    }

    /**
     * Splits on "/" and returns the last segment: "a/b/c.json" gives "c.json", and "a/b/" gives
     * "b" because split drops trailing empty strings. "/" splits into no segments and yields "".
     */
    public String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }

    /**
     * Reads <blast_id>.json straight from the files root, not from a project folder, and returns
     * the first hole whose nu matches. Returns null when no hole matches or the file can't be
     * read.
     */
    public hole get_hole(int blast_id,int hole_nu){
        String file_path = context.getFilesDir().toString() ;
        File file = new File(file_path + "/" +blast_id+".json");
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without newlines, which Gson accepts for JSON.
            while ( (line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();
            String serverResponse = stringBuilder.toString();
            blast Blast = gson.fromJson(serverResponse, blast.class);

            for (hole h: Blast.holes){
                if (h.nu == hole_nu){
                    return h;
                }
            }

        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * With local false it reads from the files root, and with local true from the local folder.
     * Returns null on read failure.
     */
    public blast getFromFile(int blast_id,boolean local){
        String file_path = context.getFilesDir().toString();
        File file = new File(file_path + "/"+blast_id+".json");
        if (local){
            file = new File(file_path + "/local/"+blast_id+".json");
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ( (line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();

            String serverResponse = stringBuilder.toString();
            return gson.fromJson(serverResponse, blast.class);
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Appends one "dd-MM-yyyy HH:mm:ss - message" line to logfile.log. createNewFile does nothing
     * when the file already exists, and the append flag keeps earlier entries.
     */
    public void addtoLog(String s){
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        String file_path = context.getFilesDir().toString();
        File file = new File(file_path, "/logfile.log");
        try{
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write((currentDateandTime +" - "+ s +"\n").getBytes());
            fos.close();
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Needs at least one step in h.steps, since the first and last steps give the timestamps that
     * bound the search window. Returns null if the probe dump can't be read, and in that case
     * nothing is saved.
     */
    public hole match(hole h, int blast_id, boolean local) {
        addtoLog("Trying To match hole number "+h.nu);
        String start_hole = String.valueOf(h.steps.get(0).timestamp);
        String end_hole = String.valueOf(h.steps.get(h.steps.size()-1).timestamp);

        String file_path = context.getFilesDir().toString() ;
        File file = new File(file_path + "/probe_dump.json");
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ( (line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();

            String serverResponse = stringBuilder.toString();

            // The dump is a run of records split on a literal '+', escaped because split takes a
            // regex. The first comma field of each record is its timestamp.
            String[] lines = serverResponse.split("\\+");
            Log.d("n measurements", String.valueOf(lines.length));
            addtoLog("Hole number "+h.nu+" has "+lines.length+" measurements");
            int start = -1;
            int end = -1;
            // Every record is scanned and later hits overwrite earlier ones, so start and end end
            // up at the last records carrying those timestamps.
            for (int i = 0; i < lines.length; i++ ){
                if (lines[i].split(",")[0].equals(start_hole)){
                    addtoLog("Start position for hole number "+h.nu+" was found, it's "+i);
                    start = i;
                }
                if (lines[i].split(",")[0].equals(end_hole)){
                    addtoLog("End position for hole number "+h.nu+" was found, it's "+i);
                    end = i;
                }
            }
            int n_matches = 0;
            quarterion q2;
            if (start != -1 && end != -1){
                // The end index is exclusive, so end+1 keeps the last matching measurement in the
                // window. Steps saved reversed put the end before the start, so the window runs
                // from the earlier to the later one.
                String[] n_values = Arrays.copyOfRange(lines, Math.min(start, end), Math.max(start, end)+1);
                // Counts each pair of a window record and a step with equal timestamps. A
                // timestamp repeated in the window, or among the steps, counts more than once.
                for (int i = 0; i < n_values.length; i++){
                    for (int j = 0; j < h.steps.size(); j++){
                        if (String.valueOf(h.steps.get(j).timestamp).equals(n_values[i].split(",")[0])){
                            // Each matched record is parsed into a quaternion from its full text.
                            q2 = new quarterion(n_values[i]);
                            mVini.toHeadingAngle(q2);
                            n_matches ++;
                        }
                    }
                }

            } else{
                addtoLog("No matching was performed because the start or ending points where not found");
                // Needs the context to be MainActivity with a clMain view, or the cast fails.
                Snackbar.make(((MainActivity)context).findViewById(R.id.clMain), "No matching was performed because the start or ending points where not found", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            // Reversal happens after counting and before saving, so a downhole hole is stored in
            // reversed step order.
            if (!h.uphole){
                // If the hole was downhole, it's necessary to reverse the steps array
                Collections.reverse(h.steps);
            }

            // Set only when the count equals the step count exactly. For example, 5 steps with 5
            // matches is matched, 4 is not, and 6 from a duplicate is not.
            h.matched = n_matches == h.steps.size();
            if (n_matches == h.steps.size()) {
                addtoLog("Hole Matched");
                Snackbar.make(((MainActivity) context).findViewById(R.id.clMain), "Hole Matched", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else{
                addtoLog("Hole Not Matched because only "+n_matches+" of "+ h.steps.size()+" were found.");
                Snackbar.make(((MainActivity) context).findViewById(R.id.clMain), "Hole Not Matched because only "+n_matches+" of "+ h.steps.size()+" were found.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            // The project id comes from the App's current project, so the context must be an
            // Activity whose application is App.
            save_hole(h,blast_id, ((App) ((Activity) context).getApplication()).getProject().ServerId,local);
            return h;
        } catch (IOException ignored) {
        }
        return null;

    }

    /**
     * Appends data as given to the cumulative dump and overwrites probe_dump_last.json with the
     * same data. Nothing is added between writes, so match's '+' split relies on data carrying its
     * own separator.
     */
    public void probe_data(String data) {
        File folder = new File(context.getFilesDir(), "/");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        Log.d("Directory", context.getFilesDir().toString());

        File file = new File(folder, "probe_dump.json");

        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        file = new File(folder, "probe_dump_last.json");

        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With local false it reads <project_id>/<blast_id>.json. It replaces the first hole with the
     * same nu and saves, and if no hole matches, nothing is written. save_blast then picks the
     * folder from the blast's own local flag, not from this parameter.
     */
    public void save_hole(hole h,int blast_id, String project_id,boolean local){
        String file_path = context.getFilesDir().toString() ;
        File file = new File(file_path + "/" +project_id+"/"+blast_id+".json");
        if (local){
            file = new File(file_path + "/local/" + blast_id + ".json");
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ( (line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();
            String serverResponse = stringBuilder.toString();


            blast Blast = gson.fromJson(serverResponse, blast.class);

            for (int i = 0; i < Blast.holes.size(); i++){
                if (Blast.holes.get(i).nu == h.nu){
                    Blast.holes.set(i,h);
                    save_blast(Blast,project_id);
                    return;
                }
            }

        } catch (IOException ignored) {
        }
    }

    /**
     * Parses every file in the local folder as a blast and appends it to the given list, which is
     * changed in place and returned. Unreadable files are skipped, and a missing folder leaves the
     * list unchanged.
     */
    public blasts addOffline(blasts blastList) {
        File folder = new File(context.getFilesDir(), "/local/");
        File[] list_of_files = folder.listFiles();
        if(list_of_files != null) {
            for (File fileEntry : list_of_files) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(fileEntry));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {

                        stringBuilder.append(line);
                    }
                    br.close();
                    String serverResponse = stringBuilder.toString();
                    blast Blast = gson.fromJson(serverResponse, blast.class);
                    blastList.blasts.add(Blast);
                } catch (IOException ignored) {
                }
            }
        }

        return blastList;
    }

    /**
     * Creates the local folder if absent as a side effect, then reports whether <id>.json exists
     * there.
     */
    public boolean check_offline(blast p) {
        File folder = new File(context.getFilesDir(), "/local/");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        Log.d("Directory", context.getFilesDir().toString());
        File file = new File(folder, p.id + ".json");
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites <id>.json in the local folder. Unlike save_blast, it leaves the App's current
     * blast alone.
     */
    public void save_offline_blast(blast p) {
        File folder = new File(context.getFilesDir(), "/local/");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        Log.d("Directory", context.getFilesDir().toString());

        File file = new File(folder, p.id + ".json");

        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(gson.toJson(p).getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Project id "0" reads from the local folder; otherwise from the project's own folder. Returns
     * null on read failure.
     */
    public blast get_blast(String project_id,int blast_id){

        String file_path = context.getFilesDir().toString() ;
        String folder = project_id;
        if (project_id.equals("0")){
            folder = "local";
        }
        File file = new File( file_path + "/" +folder+"/"+blast_id+".json");
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ( (line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();


            String serverResponse = stringBuilder.toString();


            return gson.fromJson(serverResponse, blast.class);
                } catch (IOException ignored) {
                }

        return null;
    }

    /**
     * The result of delete is ignored, so a missing file passes silently.
     */
    public void delete_blast(blast p, String project_id){
        if (project_id.equals("0")){
            project_id = "local";
        }
        File folder = new File(context.getFilesDir(), "/" + project_id + "/");
        File file = new File(folder, p.id + ".json");
        file.delete();
    }

    /**
     * The blast's local flag overrides project_id, sending the file to the local folder instead.
     */
    public void save_blast(blast p, String project_id) {
        File folder = new File(context.getFilesDir(), "/" + project_id + "/");
        if (p.local){
            folder = new File(context.getFilesDir(), "/local/");
        }

        if (!folder.exists()) {
            folder.mkdirs();
        }

        Log.d("Save Blast", context.getFilesDir().toString());

        File file = new File(folder, p.id + ".json");

        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(gson.toJson(p).getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After writing, the saved blast becomes the App's current blast. This cast needs the
        // context to be MainActivity.
        App app = (App) ((MainActivity)context).getApplication();
        app.setBlast(p);

    }


    /**
     * Returns null when project_list.json is missing or unreadable.
     */
    public ArrayList<project> get_project_list() {
        ArrayList<project> projects = new ArrayList<>();
        String file_path = context.getFilesDir().toString() ;


        File file = new File( file_path + "/project_list.json");
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ( (line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();

            // A TypeToken keeps the element type, which erasure would drop from
            // ArrayList<project>.class.
            Type type = new TypeToken<ArrayList<project>>() {}.getType();
            String serverResponse = stringBuilder.toString();


            return gson.fromJson(serverResponse, type);
        } catch (IOException ignored) {
        }
        return null;

    }

    /**
     * A project counts as offline when a folder named by its ServerId holds more than one entry. A
     * folder with a single entry, such as only blast_list.json, does not count. Returns an empty
     * list when no project list is stored.
     */
    public ArrayList<project> get_offline_project_list() {
        String file_path = context.getFilesDir().toString() ;
        File[] list_of_files = ( new File( file_path)).listFiles();
        ArrayList<project> project_list = get_project_list();
        ArrayList<project> offline_projects = new ArrayList<>();
        if (project_list == null)
            return offline_projects;
        for (project Project: project_list){
            for (File file: list_of_files) {
                if (file.isDirectory()){
                    if (file.listFiles().length > 1){
                        if (file.getName().equals(Project.ServerId)){
                            offline_projects.add(Project);
                        }
                    }
                }
            }
        }
        return offline_projects;
    }

    /**
     * Keeps blasts from the project's blast_list.json whose <id>.json file sits in the project
     * folder.
     */
    public ArrayList<blast> get_offline_blast_list(String project_id) {
        String file_path = context.getFilesDir().toString() + "/"+project_id+"/" ;
        File[] list_of_files = ( new File( file_path)).listFiles();
        blasts blast_list = get_blast_list(project_id);
        ArrayList<blast> offline_blasts = new ArrayList<>();
        // A project with no folder or no blast list has no offline blasts.
        if (blast_list == null || list_of_files == null) return offline_blasts;

        for(blast p: blast_list.blasts){
            for (File file: list_of_files) {
                Log.d("Comparacao", file.getName() + " - " + p.id);
                // Matches on the exact name, so a blast with id 7 needs "7.json".
                if (file.getName().equals(p.id+".json")){
                    offline_blasts.add(p);
                }
            }
        }
        return offline_blasts;
    }

    /**
     * Reads <project_id>/blast_list.json, returning null when it's missing or unreadable.
     */
    public blasts get_blast_list(String project_id){
        String file_path = context.getFilesDir().toString() ;

        File file = new File( file_path + "/"+project_id+"/blast_list.json");
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ( (line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            br.close();

            String serverResponse = stringBuilder.toString();


            blasts Blasts = gson.fromJson(serverResponse, blasts.class);

            return Blasts;
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Overwrites project_list.json at the files root with the whole list.
     */
    public void save_project_list(ArrayList<project> project_list) {
        File folder = new File(context.getFilesDir(), "/");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        Log.d("Directory", context.getFilesDir().toString());

        File file = new File(folder, "project_list.json");

        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(gson.toJson(project_list).getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Creates the project folder if needed and overwrites its blast_list.json, which
     * get_blast_list and get_offline_blast_list later read.
     */
    public void save_blast_list(blasts blast_list, String project_id) {
        File folder = new File(context.getFilesDir(), "/" + project_id + "/");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        Log.d("Directory", context.getFilesDir().toString());

        File file = new File(folder, "blast_list.json");

        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(gson.toJson(blast_list).getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
