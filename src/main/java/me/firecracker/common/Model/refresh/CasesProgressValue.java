/*
 * Counts correct, incorrect and unanswered cases with a total, built through two factories that
 * each derive one count from the others; ready() counts answered cases as correct plus incorrect,
 * and addValue sums all four fields.
 */
package me.firecracker.common.Model.refresh;

public class CasesProgressValue {
    public int correct = 0;
    public int incorrect = 0;
    public int unanswered = 0;
    public int total = 0;

    /**
     * A shared all-zero instance built by the factory; it is public and mutable, so addValue on it
     * changes it for every reader.
     */
    public static CasesProgressValue zero = createCorrectIncorrectUnanswered(0,0,0);

    public int ready() {
        return correct + incorrect;
    }

    public CasesProgressValue() {
        this.correct = 0;
        this.incorrect = 0;
        this.unanswered = 0;
        this.total = 0;
    }

    private CasesProgressValue(int total, int correct, int incorrect, int unanswered) {
        this.correct = correct;
        this.incorrect = incorrect;
        this.unanswered = unanswered;
        this.total = total;
    }

    /**
     * unanswered is derived as total minus answered; e.g. total 10, correct 6, incorrect 3 give 1
     * unanswered, and it goes negative if correct plus incorrect exceed total.
     */
    public static CasesProgressValue createTotalCorrectIncorrect(int total, int correct, int incorrect) {
        return new CasesProgressValue(total, correct, incorrect, total - correct - incorrect);
    }

    /**
     * total is derived as the sum of the three counts; e.g. 2, 1, 4 give total 7.
     */
    public static CasesProgressValue createCorrectIncorrectUnanswered(int correct, int incorrect,
                                                                      int unanswered) {
        return new CasesProgressValue(correct + incorrect + unanswered, correct, incorrect,
                                                unanswered);
    }

    public void addValue(CasesProgressValue value) {
        this.correct += value.correct;
        this.incorrect += value.incorrect;
        this.unanswered += value.unanswered;
        this.total += value.total;
    }
}
