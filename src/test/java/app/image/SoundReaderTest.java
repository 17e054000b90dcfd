/*
 * Checks how SoundReader turns a zero-filled byte stream with given rate, channel and sample-size
 * settings into a SampleSource, and how ExportTask.readWav builds one from a WAV file held in
 * memory.
 */
package app.image;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** SoundReader's rate and sample-count rules, and how ExportTask feeds it from a WAV file. */
public class SoundReaderTest {

	/**
	 * Reads bytes zero bytes from offset 0; in every call here chunk equals the bytes of one
	 * sample frame: 1 for 8-bit mono, 2 for stereo or 16-bit, 4 for both.
	 */
	static SampleSource read(int bytes, int chunk, int rate, boolean stereo, boolean bits16) throws Exception {
		return SoundReader.readSoundData(new ByteArrayInputStream(new byte[bytes]), 0, chunk, rate, stereo, bits16);
	}

	@Test
	public void rateCodesOnlyForWholeKilohertzRates() throws Exception {
		assertEquals(3, read(4, 1, 44000, false, false).getRateCode());
		assertEquals(2, read(4, 1, 22000, false, false).getRateCode());
		assertEquals(1, read(4, 1, 11000, false, false).getRateCode());
		// 44100 is not a whole number of kilohertz, so it gets code 0, like the unsupported 5000.
		assertEquals(0, read(4, 1, 44100, false, false).getRateCode());
		assertEquals(0, read(4, 1, 5000, false, false).getRateCode());
	}

	@Test
	public void sampleCountIsPaddedBytesPerChannelAndSampleSize() throws Exception {
		assertEquals(10, read(10, 1, 11000, false, false).getSampleCount());
		assertEquals(5, read(10, 2, 11000, true, false).getSampleCount());
		assertEquals(5, read(10, 2, 11000, false, true).getSampleCount());
		// 10 bytes padded to 12 with zeros: 3 stereo 16-bit frames
		SampleSource s = read(10, 4, 11000, true, true);
		assertEquals(3, s.getSampleCount());
		assertEquals(12, s.getData().length);
		assertEquals(0, read(0, 4, 11000, true, true).getSampleCount());
	}

	@Test
	public void wavDataChunkOnlyAndRateInWholeKilohertz() throws Exception {
		// A PCM WAV with 2 channels, rate 0xAC44 = 44100, block align 4, 16 bits and an 8-byte
		// data chunk, followed by a LIST chunk that must stay out of the samples.
		byte[] wav = { 'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 2, 0,
				0x44, (byte) 0xAC, 0, 0, 0, 0, 0, 0, 4, 0, 16, 0, 'd', 'a', 't', 'a', 8, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8,
				'L', 'I', 'S', 'T', 2, 0, 0, 0, 9, 9 };
		SampleSource s = ExportTask.readWav(wav);
		// readSoundData gives 0 for 44100, but readWav gives 3 because it works with the rate in
		// whole kilohertz; 8 data bytes at 4 per frame make 2 samples.
		assertEquals(3, s.getRateCode());
		assertTrue(s.is16Bit() && s.isStereo());
		assertEquals(2, s.getSampleCount());
		assertEquals(8, s.getData().length);
		assertEquals(3, s.getFormat());
	}
}
