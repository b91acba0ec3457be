package mapreduce;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This map-only variant writes each trackpoint found on a line straight out as a CSV row instead
 * of handing tag text to XmlReducer.
 */
public class OnlyMapper extends Mapper<LongWritable, Text, NullWritable, Text> {
    /**
     * The list is static and filled in setup, so every instance in the task JVM shares it; the
     * index constants below point into it.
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
    /**
     * Indexes 0 to 8 are the CSV columns in output order; 9 and 10 name wrapper tags that are
     * unpacked rather than written.
     */
    private static final int POSITION = 10;

    protected void map(LongWritable mKey, Text mLine, Mapper<LongWritable, Text, NullWritable, Text>.Context context) throws IOException, InterruptedException {
        String currLine = mLine.toString();
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            //external entities are never resolved from the input
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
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
                            // The buffer holds everything since this trackpoint opened, with
                            // whitespace between tags trimmed away.
                            reduce( sb.toString(), context);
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

    //parses one trackpoint fragment and writes it as a CSV row
    private void reduce(String sNode ,Mapper<LongWritable, Text, NullWritable, Text>.Context context) throws IOException, InterruptedException{
        // Any parse or lookup error drops this whole fragment and is only logged; the map call
        // goes on with the next trackpoint.
        try{
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            //external entities are never resolved from the input
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            org.xml.sax.InputSource is = new org.xml.sax.InputSource();
            is.setCharacterStream(new java.io.StringReader(sNode));
            Document doc = dBuilder.parse(is);            
            ArrayList<HashMap<String,String>> trackpoints = new ArrayList<>();
            // The document's children are normally just the root element, giving one row per
            // fragment.
            NodeList nList = doc.getChildNodes();
            for (int i = 0; i < nList.getLength(); i++) {
                NodeList nNodeList = nList.item(i).getChildNodes();
                //label -> value of this row
                HashMap<String,String> row = new HashMap<>();
                for (int j = 0; j < nNodeList.getLength(); j++) {
                    Node value = nNodeList.item(j);
                    if (value.getNodeType() ==Node.ELEMENT_NODE) {
                        // Tag names are compared to the lowercase labels ignoring case.
                        if ( value.getNodeName().equalsIgnoreCase(labels.get(POSITION))){
                            NodeList pos = value.getChildNodes();
                            // Latitude and longitude are taken by order, first and second child,
                            // not by tag name. This relies on the trimmed input having no
                            // whitespace nodes between them.
                            row.put(labels.get(LATITUDE),pos.item(0).getTextContent().trim());
                            row.put(labels.get(LONGITUDE),pos.item(1).getTextContent().trim());
                        } else if (value.getNodeName().equalsIgnoreCase(labels.get(EXTENSIONS))){
                            // Extensions are unpacked two levels down: each element child is a
                            // wrapper whose own element children become columns, such as speed or
                            // watts.
                            NodeList extList = value.getChildNodes();
                            for (int k = 0; k < extList.getLength(); k++) {
                                Node ext = extList.item(k) ;
                                if ( ext.getNodeType() == Node.ELEMENT_NODE){
                                    NodeList tpxList = ext.getChildNodes();
                                    for (int l = 0; l < tpxList.getLength(); l++) {
                                        Node extension = tpxList.item(l);
                                        if (extension.getNodeType() == Node.ELEMENT_NODE){
                                            row.put(extension.getNodeName().toLowerCase(), extension.getTextContent().trim());    //adding each information
                                        }
                                    }
                                }
                            }
                        } else {
                            // Keys are lowercased to match the labels, so "HeartRateBpm" becomes
                            // "heartratebpm". getTextContent flattens nested tags into their text,
                            // and a repeated tag overwrites the earlier value.
                            row.put(value.getNodeName().toLowerCase(),value.getTextContent().trim());     //adding each information
                        }
                    }
                }
                //closing the row
                trackpoints.add(row);
            }
            //print all the trackpoints parsed for this single track XML transforming it in a CSV versione
            for (HashMap<String,String> t : trackpoints) {
                StringBuilder sb = new StringBuilder();
                // Only the labels from TIME to WATTS are columns, as in the header loop in setup.
                for (int i = 0; i <= WATTS; i++) {
                    String label = labels.get(i);
                    //there is an associate tag for this node value placing it
                    if ( t.containsKey(label)){
                        sb.append(t.get(label));
                    } else{     //no tag, there is not a corrispondant node value in the tag so setting it as a NaN since is a missing value
                        sb.append("NaN");
                    }
                    sb.append(",");
                }
                // The marker lets one replace cut the trailing comma, so "a,b," becomes "a,b,}"
                // and then "a,b".
                sb.append("}");
                context.write(NullWritable.get(), new Text(sb.toString().replace(",}","")));
            }
        } catch (Exception ex) {
            Logger.getLogger(XmlReducer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Runs once per map task, so each task writes its own header line ahead of its rows.
     */
    protected void setup(Mapper<LongWritable, Text, NullWritable, Text>.Context context) throws IOException, InterruptedException {
        labels = new ArrayList<>();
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
        for (int i = 0; i <= WATTS; i++) {
            sb.append(labels.get(i)).append(",");
        }
        // Drops the last comma, so "time,...,watts," becomes "time,...,watts".
        String headers = sb.deleteCharAt(sb.length()-1).toString();
        context.write(NullWritable.get(), new Text(headers));
    }
}
