/**
 * Shares int tables as implicitly static final fields; their array contents stay writable by
 * implementers.
 */
public interface Constants {
	int[] sizeValues = new int[] {207360, 77420};
	int[] colorValues = new int[] {3368499, 2711931, 9970467};
	int[] competitionPrizes = new int[25];
	int[] winningScores = new int[5];
	int[] maxStakeLimits = new int[5];
	int[] competitionScores = new int[5];
}
