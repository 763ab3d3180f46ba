/*
 * One answer choice with an id, body text, an explanation and a correctness flag.
 */
package me.firecracker.common.Model.base;

public interface IAnswer {

    String getExplanation();

    boolean isCorrectAnswer();

    int getId();

    String getBody();
}
