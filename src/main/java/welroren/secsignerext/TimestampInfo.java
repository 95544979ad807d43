package welroren.secsignerext;

/**
 * What a signature's timestamp tells: its time and authority.
 */
public class TimestampInfo {
}
