package mapreduce;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * This class read an input line from a file and transforms it in a XML Tag read from the input line.
 * 
 */
public class LineMapper extends Mapper<LongWritable, Text, NullWritable, Text> 
{
	/**
	 * Each line is parsed on its own as an XML stream and re-emitted as tag text, one record per
	 * closed trackpoint. The key is always NullWritable, so every record reaches the reducer under
	 * one key.
	 */
	protected void map(LongWritable mKey, Text mLine, Context context)  throws IOException, InterruptedException
	{
		String currLine = mLine.toString();
                try{
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			//external entities are never resolved from the input
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// The stream sees only this line, so an error raised mid-line drops the rest of it,
			// but records already written for the line stay written.
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(currLine.getBytes()));
			String currentElement = "";
			StringBuilder sb = new StringBuilder();
			while (reader.hasNext()) {
				int code = reader.next();
				switch (code) {
                                    case XMLStreamConstants.START_ELEMENT:	
					//if a new element is reached, a new tag is opened
					currentElement = reader.getLocalName();
					//a trackpoint starts its own fragment, so the lap or track tags before it are left out
					if (currentElement.equalsIgnoreCase("trackpoint")){
						sb = new StringBuilder();
					}
					// Only the local name is kept, so attributes and namespace prefixes are not
					// carried into the output.
					sb.append("<").append(currentElement).append(">");
                                        break;
                                    case XMLStreamConstants.CHARACTERS:
                                        //actual data passed
			   		sb.append(reader.getText().trim());
                                        break;
                                    case XMLStreamConstants.END_ELEMENT:	
                                        //end tag
                                        currentElement = reader.getLocalName();
                                        sb.append("</").append(currentElement).append(">");
                                        //if i reach this tag, i need to take the previus element accumulated in stringbuilder sb, to pass to the main reducer with the context
                                        if (currentElement.equalsIgnoreCase("trackpoint")){
                                            context.write(NullWritable.get(),new Text(sb.toString()));
                                            sb = new StringBuilder();
                                        }
                                        break;
				}
			}                
		} catch (Exception ex) {
			Logger.getLogger(LineMapper.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
        
        public static void pr(String s){System.out.println(s);}
}
