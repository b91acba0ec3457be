/*
 * Runs the Driver end to end through ToolRunner, then reads the one output part file each job
 * writes under a fresh temporary folder. The reduce test compares data rows as a set, while the
 * map-only test also checks input order.
 */
package mapreduce;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both jobs through the Driver in Hadoop's local mode on the sample input.
 */
public class DriverTest
{
	private static final String INPUT = "src/test/resources/trackpoints.txt";
	private static final String HEADER = "time,latitudedegress,longitudedegrees,altitudemeters,distancemeters,heartratebpm,cadence,speed,watts";
	private static final String FULL = "2020-01-01T10:00:00Z,45.1,9.2,120.5,0.0,130,80,3.5,210";
	private static final String SPARSE = "2020-01-01T10:00:05Z,NaN,NaN,NaN,NaN,131,NaN,NaN,NaN";
	private static final String IN_LAP = "2020-01-01T10:00:15Z,NaN,NaN,NaN,NaN,NaN,83,NaN,NaN";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Treats the last argument as the output directory, as Driver does, and reads only the named
	 * part file: part-r-00000 from the single reduce task, or part-m-00000 in map-only mode.
	 */
	private List<String> run(String part, String... args) throws Exception
	{
		assertEquals(0, ToolRunner.run(new Driver(), args));
		return Files.readAllLines(new File(args[args.length - 1], part).toPath());
	}

	@Test
	public void mapReduceJobWritesHeaderThenOneRowPerGoodTrackpoint() throws Exception
	{
		List<String> lines = run("part-r-00000", INPUT, tmp.getRoot() + "/out");
		assertEquals(HEADER, lines.get(0));
		assertEquals(4, lines.size());
		// Rows after the header are compared as a set, so their order is not checked.
		assertEquals(new HashSet<>(Arrays.asList(FULL, SPARSE, IN_LAP)), new HashSet<>(lines.subList(1, 4)));
	}

	@Test
	public void mapOnlyJobWritesHeaderThenRowsInInputOrder() throws Exception
	{
		List<String> lines = run("part-m-00000", "-maponly", INPUT, tmp.getRoot() + "/out");
		assertEquals(Arrays.asList(HEADER, FULL, SPARSE, IN_LAP), lines);
	}

	@Test
	public void wrongArgumentCountReturnsUsageCode() throws Exception
	{
		// A single argument is neither two arguments nor a three-argument -maponly call, so Driver
		// returns 2 before building a job.
		assertEquals(2, ToolRunner.run(new Driver(), new String[] {INPUT}));
	}
}
