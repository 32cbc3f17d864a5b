/*
 * Builds a five-second 16-bit mono ringback cadence at 8 kHz for playback.
 */
package app.feature.call;

public final class RingbackPcm {
    public static final int SAMPLE_RATE = 8_000;

    private RingbackPcm() {
    }

    // One second of a 450 Hz tone followed by four seconds of silence.
    public static short[] create() {
        short[] samples = new short[SAMPLE_RATE * 5];
        // 8000 / 100 = 80 samples, a 10 ms fade at each end of the tone.
        int fadeSamples = SAMPLE_RATE / 100;
        for (int index = 0; index < SAMPLE_RATE; ++index) {
            // Linear ramps over the first and last 80 tone samples, e.g. index 40 gives 0.5 and
            // index 7999 gives 0; the remaining 32000 samples stay zero.
            double envelope = Math.min(1d,
                Math.min(index / (double) fadeSamples, (SAMPLE_RATE - 1 - index) / (double) fadeSamples));
            samples[index] = (short) Math.round(envelope * 6000d
                * Math.sin(index * (2d * Math.PI * 450d) / SAMPLE_RATE));
        }
        return samples;
    }
}
