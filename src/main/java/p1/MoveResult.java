package p1;

public enum MoveResult {
    SUCCESS, FAILED
}
