package net.midanex.sdk;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for providing a proxy to data constructed from
 * interacting with a {@link StatsSource}.
 * 
 * @see StatsSource
 */
public class StatsModule {

  /**
   * The Rtcc argument is not kept. Every query goes to the source.
   */
  private final StatsSource source;
  
  public StatsModule(Rtcc rtcc, StatsSource source) {
    this.source = source;
  }

  /**
   * <p>
   * Returns an instance of {@link ByteBuffer} that reflects the internal state
   * of the real-time protocol.
   *
   * @return A {@link ByteBuffer} object dumped from the underlying native layer.
   */
  public ByteBuffer dumpStats() {
    return source.dumpStats();
  }

  /**
   * @return The {@link Call.StatsHistory} dumped from the underlying native layer.
   */
  public Call.StatsHistory getStatsHistory() {
    return source.getStatsHistory();
  }

  /**
   * @return The network latency, given as milliseconds (ms).
   */
  public int getNetworkLatency() {
    return source.getNetworkLatency();
  }

  /**
   * @return the name of the underlying real-time platform.
   */
  public String getPlatformName() {
    return source.getPlatformName();
  }

	public interface StatsSource {
    /**
     * Each call reads the native layer afresh. Nothing is cached.
     */
    static StatsSource DEFAULT = new StatsSource() {
      @Override
      public String getPlatformName() {
        return Jni.nGetRealtimePlatformName();
      }

      @Override
      public int getNetworkLatency() {
        // Native latency is in microseconds and converting it truncates: 1999 µs becomes 1 ms.
        return (int) TimeUnit.MICROSECONDS.toMillis(Jni.nGetNetworkLatency());
      }

      @Override
      public ByteBuffer dumpStats() {
        return Jni.nDumpStats();
      }

      @Override
      public Call.StatsHistory getStatsHistory() {
        return Jni.nDumpStatsHistory();
      }
    };

    public String getPlatformName();

    public int getNetworkLatency();

    public ByteBuffer dumpStats();

    public Call.StatsHistory getStatsHistory();
  }
}
