/*
 * A plain holder for fifteen public double arrays: one HL_VAL array, a left/right SPK_ADJ pair,
 * and left/right MPI and MPO arrays under each of the AH, SCO and A2DP prefixes. Each array has a
 * matching getter and setter. No logic links the fields, and no call order is required.
 */
package com.pelvifen.hearingaid.audio;

public class EHPP {
    /**
     * Every array field stays null until a setter or a direct assignment fills it, so readers must
     * handle null. Nothing here checks array lengths or requires a left array to match its right
     * partner.
     */
    public double[] HL_VAL;

    public double[] SPK_ADJ_L;
    public double[] SPK_ADJ_R;

    /**
     * The fields are public, so code can assign them directly and bypass the setters with the same
     * effect.
     */
    public double[] AH_MPI_L;
    public double[] AH_MPI_R;
    public double[] AH_MPO_L;
    public double[] AH_MPO_R;

    // SCO parameters
    public double[] SCO_MPI_L;
    public double[] SCO_MPI_R;
    public double[] SCO_MPO_L;
    public double[] SCO_MPO_R;

    // A2DP parameters
    public double[] A2DP_MPI_L;
    public double[] A2DP_MPI_R;
    public double[] A2DP_MPO_L;
    public double[] A2DP_MPO_R;

    /**
     * Each getter returns the stored array itself rather than a copy, so writing through the
     * result changes this object's state.
     */
    public double[] getHL_VAL() {
        return HL_VAL;
    }

    /**
     * Each setter stores the caller's reference without copying it. Later changes the caller makes
     * to that array show up here, and passing null clears the field.
     */
    public void setHL_VAL(double[] HL_VAL) {
        this.HL_VAL = HL_VAL;
    }

    public double[] getSPK_ADJ_L() {
        return SPK_ADJ_L;
    }

    public void setSPK_ADJ_L(double[] SPK_ADJ_L) {
        this.SPK_ADJ_L = SPK_ADJ_L;
    }

    public double[] getSPK_ADJ_R() {
        return SPK_ADJ_R;
    }

    public void setSPK_ADJ_R(double[] SPK_ADJ_R) {
        this.SPK_ADJ_R = SPK_ADJ_R;
    }

    public double[] getAH_MPI_L() {
        return AH_MPI_L;
    }

    public void setAH_MPI_L(double[] AH_MPI_L) {
        this.AH_MPI_L = AH_MPI_L;
    }

    public double[] getAH_MPI_R() {
        return AH_MPI_R;
    }

    public void setAH_MPI_R(double[] AH_MPI_R) {
        this.AH_MPI_R = AH_MPI_R;
    }

    public double[] getAH_MPO_L() {
        return AH_MPO_L;
    }

    public void setAH_MPO_L(double[] AH_MPO_L) {
        this.AH_MPO_L = AH_MPO_L;
    }

    public double[] getAH_MPO_R() {
        return AH_MPO_R;
    }

    public void setAH_MPO_R(double[] AH_MPO_R) {
        this.AH_MPO_R = AH_MPO_R;
    }

    public double[] getSCO_MPI_L() {
        return SCO_MPI_L;
    }

    public void setSCO_MPI_L(double[] SCO_MPI_L) {
        this.SCO_MPI_L = SCO_MPI_L;
    }

    public double[] getSCO_MPI_R() {
        return SCO_MPI_R;
    }

    public void setSCO_MPI_R(double[] SCO_MPI_R) {
        this.SCO_MPI_R = SCO_MPI_R;
    }

    public double[] getSCO_MPO_L() {
        return SCO_MPO_L;
    }

    public void setSCO_MPO_L(double[] SCO_MPO_L) {
        this.SCO_MPO_L = SCO_MPO_L;
    }

    public double[] getSCO_MPO_R() {
        return SCO_MPO_R;
    }

    public void setSCO_MPO_R(double[] SCO_MPO_R) {
        this.SCO_MPO_R = SCO_MPO_R;
    }

    public double[] getA2DP_MPI_L() {
        return A2DP_MPI_L;
    }

    public void setA2DP_MPI_L(double[] A2DP_MPI_L) {
        this.A2DP_MPI_L = A2DP_MPI_L;
    }

    public double[] getA2DP_MPI_R() {
        return A2DP_MPI_R;
    }

    public void setA2DP_MPI_R(double[] A2DP_MPI_R) {
        this.A2DP_MPI_R = A2DP_MPI_R;
    }

    public double[] getA2DP_MPO_L() {
        return A2DP_MPO_L;
    }

    public void setA2DP_MPO_L(double[] A2DP_MPO_L) {
        this.A2DP_MPO_L = A2DP_MPO_L;
    }

    public double[] getA2DP_MPO_R() {
        return A2DP_MPO_R;
    }

    public void setA2DP_MPO_R(double[] A2DP_MPO_R) {
        this.A2DP_MPO_R = A2DP_MPO_R;
    }
} // EHPP
