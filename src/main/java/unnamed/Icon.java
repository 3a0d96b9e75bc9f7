package unnamed;

/**
 * Payment progress of one billing item.
 */
final class Icon {
    int progress;
    int attempts;

    Icon(int progress, int attempts) {
        this.progress = progress;
        this.attempts = attempts;
    }
}
