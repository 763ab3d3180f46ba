/*
 * A flag with an id and a kind, where kind is one of the four constants and defaults to unflagged;
 * the id is -1 unless given.
 */
package me.firecracker.common.Model.topic;

public class Mark {

    public static final int Unflagged_kind = 0;
    public static final int Urgent_kind = 1;
    public static final int Current_kind = 2;
    public static final int Past_kind = 3;

    public int id;
    public int kind;

    public Mark() {
        this.id = -1;
        this.kind = Unflagged_kind;
    }

    public Mark(int kind) {
        this.id = -1;
        this.kind = kind;
    }

    public Mark(int id, int kind) {
        this.id = id;
        this.kind = kind;
    }
}
