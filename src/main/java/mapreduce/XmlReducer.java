/*
 * Turns each incoming XML trackpoint fragment into CSV lines under a fixed nine-column header.
 * setup fills the shared static label list and writes the header before any reduce call. reduce
 * depends on that list both to recognise position and extensions elements and to order the
 * columns. Each fragment's child elements become a map from lowercased element name to trimmed
 * text, which is then written in label order with NaN for gaps. A fragment that fails to parse or
 * convert is logged and skipped.
 */
package mapreduce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlReducer extends Reducer <NullWritable, Text, NullWritable, Text >{
    /**
     * Filled in setup and read through the index constants below; entries TIME to WATTS are output
     * columns, while EXTENSIONS and POSITION are only matched as element names.
     */
    private static ArrayList<String> labels;

    private static final int TIME = 0;
    private static final int LATITUDE = 1;
    private static final int LONGITUDE = 2;
    private static final int ALTITUDE = 3;
    private static final int DISTANCE = 4;
    private static final int HEART_RATE = 5;
    private static final int CADENCE = 6;
    private static final int SPEED = 7;
    private static final int WATTS = 8;
    private static final int EXTENSIONS = 9;
    private static final int POSITION = 10;
   
    /**
     * Every value shares the single NullWritable key, so one call can receive every fragment sent
     * to this reducer.
     */
    protected void reduce(NullWritable nullW, Iterable<Text> values, Reducer<NullWritable, Text, NullWritable, Text>.Context context) throws java.io.IOException, InterruptedException {
        Iterator<Text> valuesIt = values.iterator();
        while (valuesIt.hasNext()) {
            // The try sits inside the loop, so a bad fragment is logged and the remaining values
            // are still processed.
            try { 
                String sNode = valuesIt.next().toString();
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                //external entities are never resolved from the input
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                org.xml.sax.InputSource is = new org.xml.sax.InputSource();
                is.setCharacterStream(new java.io.StringReader(sNode));
                Document doc = dBuilder.parse(is);            
                ArrayList<HashMap<String,String>> trackpoints = new ArrayList<>();
                // For a fragment with one root element and nothing around it, this list holds just
                // that root, giving one row per fragment.
                NodeList nList = doc.getChildNodes();
                for (int i = 0; i < nList.getLength(); i++) {
                    NodeList nNodeList = nList.item(i).getChildNodes();
                    //label -> value of this row
                    HashMap<String,String> row = new HashMap<>();
                    for (int j = 0; j < nNodeList.getLength(); j++) {
                        Node value = nNodeList.item(j);
                        if (value.getNodeType() ==Node.ELEMENT_NODE) {
                            if ( value.getNodeName().equalsIgnoreCase(labels.get(POSITION))){
                                // Latitude and longitude are taken by position, so they must be
                                // the first two child nodes with no whitespace text between them;
                                // if item(1) is missing, the resulting exception drops the
                                // fragment.
                                NodeList pos = value.getChildNodes();
                                row.put(labels.get(LATITUDE),pos.item(0).getTextContent().trim());
                                row.put(labels.get(LONGITUDE),pos.item(1).getTextContent().trim());
                            } else if (value.getNodeName().equalsIgnoreCase(labels.get(EXTENSIONS))){
                                NodeList extList = value.getChildNodes();
                                // Extensions are flattened two levels down, so a Watts element
                                // inside a wrapper element is stored as watts and fills the watts
                                // column.
                                for (int k = 0; k < extList.getLength(); k++) {
                                    Node ext = extList.item(k) ;
                                    if ( ext.getNodeType() == Node.ELEMENT_NODE){
                                        NodeList tpxList = ext.getChildNodes();
                                        for (int l = 0; l < tpxList.getLength(); l++) {
                                            Node extension = tpxList.item(l);
                                            if (extension.getNodeType() == Node.ELEMENT_NODE){
                                                row.put(extension.getNodeName().toLowerCase(), extension.getTextContent().trim());
                                            }
                                        }
                                    }
                                }
                            } else {
                                // getTextContent joins all descendant text, so HeartRateBpm
                                // holding a Value child of 120 is stored as heartratebpm mapped to
                                // 120.
                                row.put(value.getNodeName().toLowerCase(),value.getTextContent().trim());     //adding each information
                            }
                        }
                    }
                    //closing the row
                    trackpoints.add(row);
                }
                //print all the trackpoints parsed for this single track XML
                for (HashMap<String,String> t : trackpoints) {
                    StringBuilder sb = new StringBuilder();
                    // Columns follow labels TIME to WATTS in header order, and any label absent
                    // from the row is written as NaN.
                    for (int i = 0; i <= WATTS; i++) {
                        String label = labels.get(i);
                        if ( t.containsKey(label)){
                            sb.append(t.get(label));
                        } else{
                            sb.append("NaN");
                        }
                        sb.append(",");
                    }
                    // The closing brace marks the end, so the replace removes only the trailing
                    // comma; for example, T,NaN,...,NaN,} becomes T,NaN,...,NaN.
                    sb.append("}");
                    context.write(NullWritable.get(), new Text(sb.toString().replace(",}","")));
                }
            } catch (Exception ex) {
                Logger.getLogger(XmlReducer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
            
	/**
	 * Hadoop runs this once per task before any reduce call, so the header line comes first in
	 * each task's output.
	 */
	protected void setup(Context context) throws java.io.IOException, InterruptedException 
	{
		labels = new ArrayList<String>();
		labels.add("time");
		labels.add("latitudedegress");
		labels.add("longitudedegrees");
		labels.add("altitudemeters");
		labels.add("distancemeters");
		labels.add("heartratebpm");
		labels.add("cadence");
		labels.add("speed");
		labels.add("watts");
		labels.add("extensions");
                labels.add("position");
		StringBuilder sb = new StringBuilder();
		// This uses the same bounds as the row loop, so header names and row values line up column
		// by column.
		for (int i = 0; i <= WATTS; i++) {
			sb.append(labels.get(i)).append(",");
		}
		// Removes the trailing comma; the loop always appends nine labels, so the builder is never
		// empty here.
		String headers = sb.deleteCharAt(sb.length()-1).toString();
		context.write(NullWritable.get(), new Text(headers));
	}
}
