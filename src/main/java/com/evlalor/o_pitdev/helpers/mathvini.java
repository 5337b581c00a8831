/*
 * Geometry helpers for borehole deviation surveys. They turn logged survey steps (angle from
 * vertical plus heading) into cumulative 3D points, convert a rotation quaternion into an angle
 * and heading, and summarise a point path as length, mean angle from vertical and end azimuth. The
 * back and side view methods fit a horizontal direction to a point cloud, using a covariance
 * eigenvector after trimming outliers. They then re-express every point in an orthonormal basis
 * built from that direction and store the basis x axis in angleView. getViewCam reads angleView,
 * so it reflects whichever view method ran last.
 */
package com.evlalor.o_pitdev.helpers;

import android.util.Log;

import com.google.gson.Gson;
import com.evlalor.o_pitdev.data_structures.blast.deviation_xy;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.deviation.deviation;
import com.evlalor.o_pitdev.data_structures.deviation.quarterion;
import com.evlalor.o_pitdev.data_structures.deviation.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

public class mathvini {
    /**
     * Horizontal third axis of the basis last built by getPointsBackView or getPointsSideView. It
     * starts as the zero vector.
     */
    double [] angleView = new double[3];


    public mathvini () {

    }

    /**
     * Builds six points in the z=0 plane: a camera on a circle of the given radius around the
     * centroid, then a marker shape pointing at the centroid. The angle between angleView and +y
     * (0..180 from acos) is widened to 0..360 using the sign of x, then 90 minus it turns that
     * clockwise-from-+y angle into one counted from +x. Example: angleView (0,1,0) gives 0, then
     * 90, so the camera sits at (cx, cy - radius).
     */
    public double [][] getViewCam (double [] centroid, double radius) {
        double cosvalue = angleBetweenVectors(angleView, new double []{0,1,0});
        if (angleView[0] < 0) cosvalue = 360 - cosvalue; //ex 270 degree
        cosvalue = 90 - cosvalue;
        double [] posCam = new double [3];
        posCam[0] = centroid[0] + Math.cos(cosvalue/180*Math.PI)*radius; //eye_x
        posCam[1] = centroid[1] - Math.sin(cosvalue/180*Math.PI)*radius; //eye_y
        posCam[2] = 0;

        //unit vector from the camera towards the view centre
        double[] viewVector = normalizeVector(new double[]{centroid[0]-posCam[0],centroid[1]-posCam[1],0});
        // p1 lies two thirds of the radius from the camera toward the centroid.
        double [] p1 = new double[]{posCam[0]+viewVector[0]*(2.0/3)*radius,posCam[1]+viewVector[1]*(2.0/3)*radius,0};
        // xup is the view direction turned 90 degrees counter-clockwise, giving the sideways axis.
        double [] xup = rotateXY(viewVector, 90);

        // p2 and p3 sit a sixth of the radius behind p1 and a sixth to either side, so p1, p2 and
        // p3 form an arrowhead whose tip points at the centroid.
        double [] p2 = new double[]{p1[0]-viewVector[0]*(1.0/6)*radius+xup[0]*(1.0/6)*radius,p1[1]-viewVector[1]*(1.0/6)*radius+xup[1]*(1.0/6)*radius,0};
        double [] p3 = new double[]{p1[0]-viewVector[0]*(1.0/6)*radius-xup[0]*(1.0/6)*radius,p1[1]-viewVector[1]*(1.0/6)*radius-xup[1]*(1.0/6)*radius,0};

        // p4 is one radius sideways from the centroid and p5 one radius beyond it along the view
        // direction.
        double [] p4 = new double[]{centroid[0]+xup[0]*radius, centroid[1]+xup[1]*radius,0};
        double [] p5 = new double[]{centroid[0]+viewVector[0]*radius,centroid[1]+viewVector[1]*radius,0};


        return new double[][]{posCam,p1,p2,p3,p4,p5};
    }

    /**
     * Treats the last row as the ground point, so the result has one row fewer and the cloud needs
     * at least one row. Each point is projected onto the line from the origin through the ground
     * point. Points whose projection lies above the ground keep only their part perpendicular to
     * that line; deeper points are taken relative to the ground point. Example: ground (0,0,-10),
     * p (1,0,-4) gives (1,0,0); p (1,0,-12) gives (1,0,-2).
     */
    public double[][] getDifferences(double[][] cloud) {
        double [] p_ground = cloud[cloud.length-1];
        double [][] new_cloud = new double[cloud.length-1][3];

        double [] n = normalizeVector(p_ground);
        //Distance from origin plane to point p
        for (int k=0;k<cloud.length-1;k++) {
            double [] p = cloud[k];
            // n is a unit vector, so dividing by its length changes nothing beyond rounding;
            // p_star is the signed distance of p's projection along n.
            double p_star = scalarProduct(n, p)/getLength(n);
            double [] q = new double[]{n[0]*p_star,n[1]*p_star,n[2]*p_star};
            if (n[2]*p_star<p_ground[2]) {
                new_cloud[k] = new double[]{p[0]-p_ground[0],p[1]-p_ground[1],p[2]-p_ground[2]};
            } else {
                new_cloud[k] = new double[]{p[0]-q[0],p[1]-q[1],p[2]-q[2]};
            }
        }
        return new_cloud;
    }

    /**
     * Integrates the hole's steps into a polyline that starts at the origin and has one extra
     * point per step. Each step moves sin(angle)*length horizontally along its heading and
     * cos(angle)*length downward, so z becomes more negative with depth.
     */
    public ArrayList<deviation_xy> DeviationToPoints(hole Hole,double mag_dec) {
        Log.d("Hello","Testing DeviationToPoints");
        ArrayList<deviation_xy> deviation_xyList = new ArrayList<>();
        Gson gson = new Gson();
        Log.d("hole", gson.toJson(Hole));
        // This is the hole's own list, so the sorts below reorder Hole.steps in place.
        ArrayList<step> deviation = Hole.steps;
        //reorder deviation
        if (Hole.uphole) {
            Collections.sort(deviation, new Comparator<step>() {
                public int compare(step z1, step z2) {
                    if (z1.timestamp > z2.timestamp)
                        return 1;
                    if (z1.timestamp < z2.timestamp)
                        return -1;
                    return 0;
                }
            });
        } else {
            Collections.sort(deviation, new Comparator<step>() {
                public int compare(step z1, step z2) {
                    if (z1.timestamp > z2.timestamp)
                        return -1;
                    if (z1.timestamp < z2.timestamp)
                        return 1;
                    return 0;
                }
            });
        }

        //
        double step = Hole.step;
        // step2 is the length of the final segment: the step length less the offset.
        double step2 = step;
        if (Hole.imperial) {
            // 3.281 feet per metre converts both the step and the offset to metres.
            step = Hole.step / 3.281;
            step2 = step - Hole.offset / 3.281;
        } else {
            step = Hole.step;
            step2 = step - Hole.offset;
        }
        double [] Angle = new double[deviation.size()];
        double [] Heading = new double[deviation.size()];
        for (int k=0;k<deviation.size();k++) {
            // Declination is added and wrapped once: 350 + 15 = 365 becomes 5. Values below 0 stay
            // as they are, which sine and cosine treat the same as their wrapped form.
            double heading = deviation.get(k).heading + mag_dec;
            if (heading>360) heading -= 360;

            // Filling from the end reverses the sorted order: for a downhole survey (sorted newest
            // first) Angle[0] becomes the earliest step, and for an uphole survey the latest.
            Angle[deviation.size()-1-k] = deviation.get(k).angle;
            Heading[deviation.size()-1-k] = heading;
        }

        double [][] Coord= new double[Angle.length][3];
        for (int k=0;k<Angle.length;k++){
            double [][] rotation = new double[2][2];
            double [] u = new double[2];
            double [] u_ = new double[2];

            // The angle is measured from vertical: 0 degrees gives comp_y = 0 and comp_z = step, a
            // straight drop.
            double pitch = Math.toRadians(Angle[k]);
            double heading = Math.toRadians(Heading[k]);

            double comp_y = 0;
            double comp_z = 0;
            // Only the last segment uses the shortened length, unless it would be zero. Example:
            // step 3 and offset 1 give a last segment of 2.
            if (k!=Angle.length-1 || step2==0) {
                comp_y = Math.sin(pitch)*step;
                comp_z = Math.cos(pitch)*step;
            }
            else {
                comp_y = Math.sin(pitch)*step2;
                comp_z = Math.cos(pitch)*step2;
            }

            // Rotating (0, comp_y) by minus the heading gives (sin(h)*comp_y, cos(h)*comp_y), so
            // heading runs clockwise from +y. Example: heading 90, angle 90, step 2 gives (2, 0).
            rotation[0][0] = Math.cos(-heading);
            rotation[0][1] = -Math.sin(-heading);
            rotation[1][0] = Math.sin(-heading);
            rotation[1][1] = Math.cos(-heading);
            u[0] = 0;
            u[1] = comp_y;

            // 2x2 matrix times vector, written out for both rows.
            for (int row=0; row<rotation[0].length; row++) {
                int col = 0;
                u_[row] = (rotation[row][col]*u[col]) +
                            (rotation[row][col+1]*u[col+1]);

            }
            // The first point is relative to the origin; each later one adds to the previous
            // point, so the coordinates are cumulative.
            if (k==0) {
                Coord[k][0] = u_[0];
                Coord[k][1] = u_[1];
                Coord[k][2] = -comp_z;
            }
            else {
                Coord[k][0] = Coord[k-1][0] + u_[0];
                Coord[k][1] = Coord[k-1][1] + u_[1];
                Coord[k][2] = Coord[k-1][2] - comp_z;
            }

        }

        //拼接
        deviation_xyList.add(new deviation_xy(0,0,0));
        for (int k=0;k<Coord.length;k++) {deviation_xyList.add(new deviation_xy((float)Coord[k][0],(float)Coord[k][1],(float)Coord[k][2]));}

        Log.d("points", gson.toJson(deviation_xyList));
        return deviation_xyList;
    }

    public ArrayList<deviation_xy> survey(ArrayList<deviation> deviationList) {
        ArrayList<deviation_xy> deviation_xyList = new ArrayList<>();
        return deviation_xyList;
    }

    /**
     * Converts the quaternion to roll, pitch and yaw angles about the x, y and z axes. 57.29578 is
     * degrees per radian.
     */
    public deviation toHeadingAngle (quarterion mRotationVector) {
        double t1 = +2.0 * (mRotationVector.w * mRotationVector.x + mRotationVector.y * mRotationVector.z);
        double t2 = +1.0 - 2.0 * (mRotationVector.x * mRotationVector.x + mRotationVector.y * mRotationVector.y);
        double roll = Math.atan2(t1, t2);

        // pitch -90 ~ 0 ~ 90
        double t3 = +2.0 * (mRotationVector.w * mRotationVector.y - mRotationVector.z * mRotationVector.x);
        // Rounding can push t3 slightly past plus or minus 1, where asin would return NaN, so it
        // is clamped first.
        t3 = t3 > 1.0 ? 1.0 : t3;
        t3 = t3 < -1.0 ? -1.0 : t3;
        double pitch = Math.asin(t3);

        // heading 0 ~ 360
        double t4 = +2.0 * (mRotationVector.w * mRotationVector.z + mRotationVector.x * mRotationVector.y);
        double t5 = +1.0 - 2.0 * (mRotationVector.y * mRotationVector.y + mRotationVector.z * mRotationVector.z);
        double heading = Math.atan2(t4, t5);

        // Adding 90 maps pitch from -90..90 to 0..180. Heading is minus yaw minus 90, so it lies
        // in -270..90 before wrapping. Example: yaw 0 gives -90, which the next line turns into
        // 270.
        deviation Deviation = new deviation(pitch*57.29578+90, -heading*57.29578-90, mRotationVector.timestamp);
        if (Deviation.heading<0) Deviation.heading += 360;

        return Deviation;
    }

    /**
     * Returns three values for a path of points: total length of its consecutive segments, the
     * mean angle of those segments from straight down, and the azimuth of the last point seen from
     * the origin.
     */
    public double[] getRealInformation(double[][] cloud_) {
        double [] information = new double[3];
        double accumAngle = 0;
        double accumAngleWeight = 0;
        double accumHorAngle = 0;
        double accumHorAngleWeight = 0;
        double horangle = 0;
        double distance = 0;
        for (int k=0;k<cloud_.length-1;k++) {
            distance += getDistance(cloud_[k], cloud_[k+1]); //incremento de profundidad

            //angle with vertical axis
            double [] v_ = new double[]{cloud_[k+1][0]-cloud_[k][0],cloud_[k+1][1]-cloud_[k][1],cloud_[k+1][2]-cloud_[k][2]};
            // 0 for a segment going straight down, 90 for a horizontal one. Two equal consecutive
            // points give zero length, so acos gets NaN and the average becomes NaN.
            double cosvalue_ = angleBetweenVectors(v_, new double []{0,0,-1});
            accumAngle += cosvalue_;
            if (cosvalue_ > 0) {
                accumHorAngleWeight ++;
                v_ = new double[]{v_[0],v_[1],0};
                double values_ = angleBetweenVectors(v_, new double []{0,1,0});

                if (v_[0]<0 && v_[1]<0) values_ = (360 - values_); //ex 270 degree
                else if (v_[0]<0 && v_[1]>0) values_ = (-values_);

                values_ = values_*cosvalue_;
                accumAngleWeight += cosvalue_;
                accumHorAngle += values_;
            }
        }
        accumHorAngle = accumHorAngle/accumAngleWeight;
        accumAngle = accumAngle/(cloud_.length-1);

        double pos = 1;
        if (accumHorAngleWeight>0 && accumHorAngle < 0) pos = -1;
        else if (accumHorAngleWeight>0 && accumHorAngle  == 0) pos = 0;

        //relative measure of verticality degrees
        angleBetweenVectors(new double[]{0,0,0},new double[]{cloud_[cloud_.length-1][0],cloud_[cloud_.length-1][1],cloud_[cloud_.length-1][2]});

        information[0] = distance;
        information[1] = accumAngle; //average angle with the vertical axis
        // Uses only the last point's x and y. Example: last point (-1,0,-5) gives azimuth 270.
        information[2] = calculateAzimuth(new double []{cloud_[cloud_.length-1][0],cloud_[cloud_.length-1][1]});
        return information;
    }

    public static double getDistance(double [] v1, double [] v2) {
        return Math.pow(Math.pow(v1[0]-v2[0], 2)+Math.pow(v1[1]-v2[1], 2)+Math.pow(v1[2]-v2[2], 2), 0.5);
    }

    public static double scalarProduct(double[] v1, double[] v2) { //dot product
        return ((v1[0]*v2[0])+(v1[1]*v2[1])+(v1[2]*v2[2]));
    }

    /**
     * Result in degrees, 0..180. Example: (1,0,0) and (0,1,0) give 90. A zero-length vector gives
     * NaN.
     */
    public static double angleBetweenVectors(double[] v1, double[] v2) {
        return Math.acos (scalarProduct(v1, v2) / (getLength(v1) * getLength(v2)) )/Math.PI*180;
    }

    /**
     * Angle of (x, y) clockwise from +y, in 0..360. Example: (1,1) gives 45 and (-1,0) gives 270.
     * The origin gives NaN.
     */
    public static double calculateAzimuth(double [] xz) {
        double lenz_val=Math.pow(Math.pow(xz[0], 2)+Math.pow(xz[1], 2), 0.5);
        double cosvalue_ = Math.acos(xz[1]/lenz_val)/Math.PI*180;
        if (xz[0] < 0) cosvalue_ = 360 - cosvalue_; //ex 270 degree
        return cosvalue_;
    }

    /**
     * Rotates the point (0,0,-depth). Example: depth 10 and inclination 90 give (0,10,0) at
     * azimuth 0 and (10,0,0) at azimuth 90, so azimuth is clockwise from +y, matching
     * calculateAzimuth. Inclination 0 leaves the point straight down.
     */
    public double [] getToePosition(double depth, double inclination, double azimuth) {
        double[][] xyz = new double[3][];
        xyz[0] = new double []{0,0,-depth};

        double radian_azimuth = Math.toRadians(azimuth);
        double radian_inclination = Math.toRadians(inclination);

        //Tilt by the inclination around the x axis, then rotate by the azimuth around the z axis
        double [][] Rot_azim = {{Math.cos(-radian_azimuth), -Math.sin(-radian_azimuth), 0},
                {Math.sin(-radian_azimuth), Math.cos(-radian_azimuth),0},
                {0, 0, 1}};

        double [][] Rot_inc = {{1,0,0},
                {0, Math.cos(radian_inclination), -Math.sin(radian_inclination)},
                {0,Math.sin(radian_inclination),Math.cos(radian_inclination)}};

        double [] xyz_inc_rot = {Rot_inc[0][0]*xyz[0][0]+Rot_inc[0][1]*xyz[0][1]+Rot_inc[0][2]*xyz[0][2],
                Rot_inc[1][0]*xyz[0][0]+Rot_inc[1][1]*xyz[0][1]+Rot_inc[1][2]*xyz[0][2],
                Rot_inc[2][0]*xyz[0][0]+Rot_inc[2][1]*xyz[0][1]+Rot_inc[2][2]*xyz[0][2]};
        double [] xyz_azim_rot = {Rot_azim[0][0]*xyz_inc_rot[0]+Rot_azim[0][1]*xyz_inc_rot[1]+Rot_azim[0][2]*xyz_inc_rot[2],
                Rot_azim[1][0]*xyz_inc_rot[0]+Rot_azim[1][1]*xyz_inc_rot[1]+Rot_azim[1][2]*xyz_inc_rot[2],
                Rot_azim[2][0]*xyz_inc_rot[0]+Rot_azim[2][1]*xyz_inc_rot[1]+Rot_azim[2][2]*xyz_inc_rot[2]};
        return xyz_azim_rot;
    }
    /**
     * Chooses a horizontal direction, then re-expresses every point in the basis (direction turned
     * -90 degrees, +z, their cross product). If pos is 3 or the last point lies exactly below the
     * origin, the whole cloud is fitted. Otherwise pos 2 takes the last point's horizontal offset,
     * and other values fit all points except the last after trimming outliers. A zero horizontal
     * direction makes every result NaN.
     */
    public double [][] getPointsBackView(double [][] cloud, int pos) { //back
        double [] eigv_cross_zvector;
        double [] p_ground = cloud[cloud.length-1];
        double un = angleBetweenVectors(new double [] {0,0,-1}, p_ground);
        if (un != 0 && pos!=3) {
            if (pos==2) eigv_cross_zvector = new double [] {p_ground[0],p_ground[1], 0};
            else {
                double [][] new_cloud = new double[cloud.length-1][3];
                for (int k=0;k<cloud.length-1;k++) {new_cloud[k] = cloud[k];}
                // The principal axis is found twice: once to measure each point's distance from
                // it, and again on the points left after trimming.
                eigv_cross_zvector = getEigenVector(eliminateOutliers(new_cloud, getEigenVector(new_cloud)));
                double diff_ = cloud[cloud.length-1][2]-cloud[0][2];
                if (diff_>0 && eigv_cross_zvector[2]<0 || diff_<0 && eigv_cross_zvector[2]>0)
                    eigv_cross_zvector = new double[] {eigv_cross_zvector[0],eigv_cross_zvector[1],eigv_cross_zvector[2]};

                eigv_cross_zvector = new double[] {eigv_cross_zvector[0],eigv_cross_zvector[1],0};
            }
        } else {
            eigv_cross_zvector = getEigenVector(eliminateOutliers(cloud, getEigenVector(cloud)));
            double diff_ = cloud[cloud.length-1][2]-cloud[0][2];
            if (diff_>0 && eigv_cross_zvector[2]<0 || diff_<0 && eigv_cross_zvector[2]>0)
                eigv_cross_zvector = new double[] {eigv_cross_zvector[0],eigv_cross_zvector[1],eigv_cross_zvector[2]};
            eigv_cross_zvector = new double[] {eigv_cross_zvector[0],eigv_cross_zvector[1],0};
        }


        // Turning the direction -90 degrees makes the first basis axis run across the fitted
        // direction. x_vector = norm_eigv × z is horizontal and unit length. Example: (1,0,0) ×
        // (0,0,1) = (0,-1,0).
        double [] norm_eigv = rotateXY(normalizeVector(eigv_cross_zvector), -90);
        double [] z_vector = new double[]{0,0,1};
        double [] x_vector = normalizeVector(vectorProduct(norm_eigv, z_vector));
        angleView = x_vector;

        //new base
        double [][] new_cloud = new double[cloud.length][3];
        int left_pts = 0;
        int right_pts = 0;
        for (int k=0;k<cloud.length;k++) {
            // The third coordinate is the component along x_vector. Points with exactly zero count
            // as right.
            new_cloud[k] = getPointsNewBase(norm_eigv, z_vector, x_vector, cloud[k]);
            if(new_cloud[k][2]>0) left_pts += 1;
            else right_pts += 1;
        }

        // Flipping norm_eigv also flips x_vector, because it is a cross product with z. After
        // reprojection most points therefore have a non-positive x_vector coordinate, and
        // angleView follows the final basis.
        if (left_pts>right_pts) {
            norm_eigv = new double[] {-norm_eigv[0],-norm_eigv[1],-norm_eigv[2]};
            z_vector = new double[]{0,0,1};
            x_vector = normalizeVector(vectorProduct(norm_eigv, z_vector));
            angleView = x_vector;

            for (int k=0;k<cloud.length;k++) {
                new_cloud[k] = getPointsNewBase(norm_eigv, z_vector, x_vector, cloud[k]);
            }
        }
        return new_cloud;
    }
    /**
     * Rotates counter-clockwise by the angle in degrees about the z axis, keeping z. Example:
     * (1,0,0) by 90 gives roughly (0,1,0).
     */
    public static double[] rotateXY(double[] vector, double angle) {
        angle = angle/180*Math.PI;
        double x = Math.cos(angle)*vector[0]-Math.sin(angle)*vector[1];
        double y = Math.sin(angle)*vector[0]+Math.cos(angle)*vector[1];
        double z = vector[2];
        return new double[] {x,y,z};
    }
    /**
     * Selects a direction the same way as getPointsBackView but uses it without turning, so the
     * first coordinate runs along the fitted direction.
     */
    public double [][] getPointsSideView(double [][] cloud, int pos) { //side
        double [] eigv_cross_zvector;
        double [] p_ground = cloud[cloud.length-1];
        double un = angleBetweenVectors(new double [] {0,0,-1}, p_ground);
        if (un != 0 && pos!=3) {
            if (pos==2) eigv_cross_zvector = new double [] {p_ground[0],p_ground[1], 0};
            else {
                double [][] new_cloud = new double[cloud.length-1][3];
                for (int k=0;k<cloud.length-1;k++) {new_cloud[k] = cloud[k];}
                // diff_ is measured on the cloud without its last point and before trimming. It is
                // used to flip the eigenvector so its z sign matches the rise or fall from the
                // first point to the last.
                double diff_ = new_cloud[new_cloud.length-1][2]-new_cloud[0][2];
                eigv_cross_zvector = getEigenVector(eliminateOutliers(new_cloud, getEigenVector(new_cloud)));
                if (diff_>0 && eigv_cross_zvector[2]<0 || diff_<0 && eigv_cross_zvector[2]>0)
                    eigv_cross_zvector = new double[] {-eigv_cross_zvector[0],-eigv_cross_zvector[1],-eigv_cross_zvector[2]};
                eigv_cross_zvector = new double[] {eigv_cross_zvector[0],eigv_cross_zvector[1],0};
            }
        } else {
            eigv_cross_zvector = getEigenVector(eliminateOutliers(cloud, getEigenVector(cloud)));
            double diff_ = cloud[cloud.length-1][2]-cloud[0][2];
            if (diff_>0 && eigv_cross_zvector[2]<0 || diff_<0 && eigv_cross_zvector[2]>0)
                eigv_cross_zvector = new double[] {eigv_cross_zvector[0],eigv_cross_zvector[1],eigv_cross_zvector[2]};
            eigv_cross_zvector = new double[] {eigv_cross_zvector[0],eigv_cross_zvector[1],0};
        }

        double [] norm_eigv = normalizeVector(eigv_cross_zvector);
        double [] z_vector = new double[]{0,0,1};
        double [] x_vector = normalizeVector(vectorProduct(norm_eigv, z_vector));
        angleView = x_vector;

        //new base
        double [][] new_cloud = new double[cloud.length][3];
        int left_pts = 0;
        int right_pts = 0;
        for (int k=0;k<cloud.length;k++) {
            new_cloud[k] = getPointsNewBase(norm_eigv, z_vector, x_vector, cloud[k]);
            // Counts points by their component along the fitted direction. A zero component counts
            // as right.
            if(new_cloud[k][0]>0) left_pts += 1;
            else right_pts += 1;
        }

        // After the flip, most points have a positive coordinate along the fitted direction.
        if (left_pts<right_pts) {
            norm_eigv = new double[] {-norm_eigv[0],-norm_eigv[1],-norm_eigv[2]};
            z_vector = new double[]{0,0,1};
            x_vector = normalizeVector(vectorProduct(norm_eigv, z_vector));
            angleView = x_vector;

            for (int k=0;k<cloud.length;k++) {
                new_cloud[k] = getPointsNewBase(norm_eigv, z_vector, x_vector, cloud[k]);
            }
        }
        return new_cloud;
    }

    /**
     * Puts the three vectors in as matrix columns and multiplies the point by the inverse, giving
     * the point's coordinates in that basis. MatrixUtils.inverse throws when the vectors are
     * linearly dependent. For the orthonormal bases built above, these are just dot products.
     * Example: basis (1,0,0), (0,0,1), (0,-1,0) maps (2,3,4) to (2,4,-3).
     */
    public static double [] getPointsNewBase(double[] base1, double[] base2, double[] base3, double[] point) {
        double [][] mat3x3Array = new double [3][3];
        mat3x3Array[0][0] = base1[0];
        mat3x3Array[1][0] = base1[1];
        mat3x3Array[2][0] = base1[2];

        mat3x3Array[0][1] = base2[0];
        mat3x3Array[1][1] = base2[1];
        mat3x3Array[2][1] = base2[2];

        mat3x3Array[0][2] = base3[0];
        mat3x3Array[1][2] = base3[1];
        mat3x3Array[2][2] = base3[2];

        RealMatrix mat3x3RealMatrix = MatrixUtils.createRealMatrix(mat3x3Array);
        RealMatrix mat3x3inv = MatrixUtils.inverse(mat3x3RealMatrix);

        return mat3x3inv.operate(point);
    }

    /**
     * A zero vector gives NaN components.
     */
    public static double[] normalizeVector(double[] v) {
        double len = getLength(v);
        return new double[] {v[0]/len, v[1]/len, v[2]/len};
    }

    /**
     * Measures each point's distance from the line through the cloud mean along u. It keeps points
     * whose distance lies within 2.326 standard deviations of the mean distance. The kept rows are
     * the same arrays as in the input, not copies. If all distances are equal, the deviation is 0
     * and every point is kept.
     */
    public static double[][] eliminateOutliers(double[][] cloud, double[] u) {
        double[] means = getMeans(cloud);
        double[] v = new double[3];
        v[0] = means[0] + u[0];
        v[1] = means[1] + u[1];
        v[2] = means[2] + u[2];

        double[] distance = new double[cloud.length];
        for (int i=0; i<cloud.length; i++) {
            distance[i] = getDistancePointLine(cloud[i], means, v);
        }

        double standev = new StandardDeviation().evaluate(distance);
        DescriptiveStatistics stats = new DescriptiveStatistics();
        for( int i = 0; i<distance.length; i++) {
            stats.addValue(distance[i]);
        }
        double mean = stats.getMean();

        ArrayList<double[]> listpoints = new ArrayList<>();
        for (int i=0; i<distance.length; i++) {
            if (distance[i]>=mean-2.326*standev && distance[i]<=mean+2.326*standev) { //99%
                listpoints.add(cloud[i]);
            }
        }
        double[][] newCloud = new double[listpoints.size()][3];
        for (int i=0; i<listpoints.size(); i++) {
            newCloud[i] = listpoints.get(i);
        }

        return newCloud;
    }

    /**
     * Distance from pto to the line through v1 and v2: the cross product length |AP × AB| is the
     * parallelogram area, and dividing by |AB| gives its height. v1 and v2 must differ.
     */
    public static double getDistancePointLine(double[] pto, double[] v1, double[] v2) {
        double[] v2pto = new double[]{pto[0]-v1[0], pto[1]-v1[1], pto[2]-v1[2]};
        double[] v2v1 = new double[]{v2[0]-v1[0], v2[1]-v1[1], v2[2]-v1[2]};

        double[] vproduct = vectorProduct(v2pto, v2v1);
        double length = getLength(vproduct);
        return length/getLength(v2v1);
    }

    /**
     * Right-handed cross product.
     */
    public static double[] vectorProduct(double[] v1, double[] v2) {
        return new double[] {(v1[1]*v2[2]-v2[1]*v1[2]),
                (v1[2]*v2[0]-v1[0]*v2[2]),
                (v1[0]*v2[1]-v2[0]*v1[1])};
    }

    public static double getLength(double[] v) {
        return Math.pow(Math.pow(v[0], 2) + Math.pow(v[1], 2) + Math.pow(v[2], 2), 0.5);
    }

    /**
     * Mean of each column. An empty array gives 0/0, which is NaN.
     */
    public static double[] getMeans(double[][] data) {
        double sumvalX = 0;
        double sumvalY = 0;
        double sumvalZ = 0;
        double [] meandata = new double[3];
        for (int i=0; i < data.length; i++) {
            sumvalX += data[i][0];
            sumvalY += data[i][1];
            sumvalZ += data[i][2];
        }
        meandata[0] = sumvalX/data.length;
        meandata[1] = sumvalY/data.length;
        meandata[2] = sumvalZ/data.length;
        return meandata;
    }
    
    /**
     * Rows are observations and columns x, y, z. It returns the eigenvector of the covariance
     * matrix with the largest eigenvalue, which is the direction of greatest spread.
     */
    public static double[] getEigenVector(double[][] data) {
        RealMatrix Cloud3x3RealMatrix = MatrixUtils.createRealMatrix(data);
        RealMatrix eigenMatrix = new Covariance(Cloud3x3RealMatrix).getCovarianceMatrix();
        EigenDecomposition eigendc = new EigenDecomposition(eigenMatrix);
        double [] eigenvalues = eigendc.getRealEigenvalues();
        double [] eigenvector = new double[]{0,0,0};
        // Covariance eigenvalues are not negative, so the first one already beats -1000.
        double largest = -1000;
        for (int i=0;i<eigendc.getRealEigenvalues().length;i++) {
            RealVector eigenv = eigendc.getEigenvector(i);
            if (eigenvalues[i]>largest) {
                largest = eigenvalues[i];
                eigenvector[0] = eigenv.getEntry(0);
                eigenvector[1] = eigenv.getEntry(1);
                eigenvector[2] = eigenv.getEntry(2);
            }
        }

        // The sign is made so that z is zero or negative, pointing the axis downward.
        if (eigenvector[2]>0) {
            eigenvector = new double[]{-eigenvector[0],-eigenvector[1],-eigenvector[2]};
        }
        return eigenvector;
    }

    /**
     * Builds the symmetric 3x3 covariance matrix of three equal-length samples. The diagonal holds
     * each sample's variance.
     */
    public static double[][] covar(double[] x, double[] y, double[] z) { //Variance-Covariance matrix
        double covar_xy = new Covariance().covariance(x,y);
        double covar_xz = new Covariance().covariance(x,z);
        double covar_yz = new Covariance().covariance(y,z);

        double covar_xx = new Covariance().covariance(x,x);
        double covar_yy = new Covariance().covariance(y,y);
        double covar_zz = new Covariance().covariance(z,z);

        return new double[][] {
                {covar_xx, covar_xy, covar_xz},
                {covar_xy, covar_yy, covar_yz},
                {covar_xz, covar_yz, covar_zz}
        };
    }
}
