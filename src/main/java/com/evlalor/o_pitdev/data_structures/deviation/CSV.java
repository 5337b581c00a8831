/*
 * Builds comma-separated text listing every survey point of every hole in a blast, one row each,
 * with columns for row number, hole number, angle, azimuth and X, Y, Z. getCSVString runs each
 * hole's steps through orderSteps, which sorts them by timestamp with CustomComparator and
 * reverses them unless the hole is uphole. It then walks the survey points and fills the angle and
 * azimuth columns from the matching ordered step.
 */
package com.evlalor.o_pitdev.data_structures.deviation;

import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CSV {
    private blast blast;

    public CSV(blast blast){this.blast = blast;}

    public String getCSVString(){
        String strCSV = "#,Hole,Angle,Azimuth,X,Y,Z\n";
        // Running row number across the whole blast, not reset per hole.
        int pos = 1;
        for(hole mHole : this.blast.holes){
            // The first survey point has no preceding step, so step itr-1 pairs with survey point
            // itr; a point with no step (a survey from the server has none) leaves them empty.
            ArrayList<step> steps = orderSteps( mHole.steps, mHole.uphole);
            for(int itr = 0; itr < mHole.survey.size(); itr++){
                // Example: 3 survey points and 1 step give row 0 empty, row 1 from step 0, and row
                // 2 empty because 2 exceeds the step count.
                if(itr == 0 || itr > steps.size()){
                    // replace turns any comma into a dot so a value cannot add a column.
                    strCSV = strCSV + pos + "," + mHole.nu + ",,," +
                                String.valueOf(mHole.survey.get(itr).X).replace(',', '.') +"," +
                                String.valueOf(mHole.survey.get(itr).Y).replace(',', '.') +"," +
                                String.valueOf(mHole.survey.get(itr).Z).replace(',', '.') +"\n";
                }else{
                    strCSV = strCSV + pos + "," + mHole.nu + "," +
                            String.valueOf(steps.get(itr - 1).angle).replace(',', '.') +"," +
                            String.valueOf(steps.get(itr - 1).heading).replace(',', '.') +"," +
                            String.valueOf(mHole.survey.get(itr).X).replace(',', '.') +"," +
                            mHole.survey.get(itr).Y + "," +
                            mHole.survey.get(itr).Z +"\n";
                }
                pos++;
            }
        }
        return strCSV;
    }
    /**
     * Returns a new list in reverse order and leaves the input list unchanged.
     */
    public ArrayList<step> reverseArrayList(ArrayList<step> alist)
    {
        ArrayList<step> revArrayList = new ArrayList<step>();
        for (int i = alist.size() - 1; i >= 0; i--) {
            revArrayList.add(alist.get(i));
        }
        return revArrayList;
    }

    /**
     * Collections.sort works in place, so the hole's own step list stays newest-first even when a
     * reversed copy is returned; uphole holes get newest-first, others oldest-first.
     */
    ArrayList<step> orderSteps(ArrayList<step> steps, boolean uphole){
        Collections.sort(steps, new CustomComparator());
        if(uphole){
            return steps;
        }else{
            return reverseArrayList(steps);
        }
    }

    // Orders steps by descending timestamp (newest first).
    public class CustomComparator implements Comparator<step> {
        @Override
        public int compare(step o1, step o2) {
            // Equal timestamps return 0, and because Collections.sort is stable, such steps keep
            // their existing order.
            if(o1.timestamp < o2.timestamp){
                return 1;
            }else if(o1.timestamp > o2.timestamp){
                return -1;
            }else{
                return 0;
            }
        }
    }
}
