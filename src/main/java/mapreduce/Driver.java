package mapreduce;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Starts one of the two jobs: "input output" runs LineMapper and XmlReducer, "-maponly input output"
 * runs OnlyMapper alone.
 */
public class Driver extends Configured implements Tool
{
	public int run(String[] args) throws Exception
	{
		boolean mapOnly = args.length == 3 && args[0].equals("-maponly");
		if (args.length != 2 && !mapOnly) {
			System.err.println("usage: Driver [-maponly] <input> <output>");
			return 2;
		}
		Job job = Job.getInstance(getConf(), mapOnly ? "tcx to csv, map only" : "tcx to csv");
		job.setJarByClass(Driver.class);
		if (mapOnly) {
			job.setMapperClass(OnlyMapper.class);
			job.setNumReduceTasks(0);
		} else {
			job.setMapperClass(LineMapper.class);
			//every record has the NullWritable key, so one reduce call gets them all
			job.setReducerClass(XmlReducer.class);
			job.setNumReduceTasks(1);
		}
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Text.class);
		FileInputFormat.addInputPath(job, new Path(args[args.length - 2]));
		FileOutputFormat.setOutputPath(job, new Path(args[args.length - 1]));
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception
	{
		System.exit(ToolRunner.run(new Driver(), args));
	}
}
