/*
 * Returns its int argument unchanged; QuestionOccurrence applies it to parsed ids.
 */
package me.firecracker.common.Model.exam;

public class Utils {
    public static int nonZeroNumberFromValue(int i){
        return i;
    }
}
