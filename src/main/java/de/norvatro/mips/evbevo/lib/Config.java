package de.norvatro.mips.evbevo.lib;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jboss.logging.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the configuration from a XML file
 */
public class Config
{

    // create logger
    private static final Logger log = Logger.getLogger("EvbevoConfig");

    private Document evbevo_config;

    /**
     * Tries to get the config from the provided filename
     * @param configfilename name of the XML config file
     */
    public Config(String configfilename)
    {
        // Create a new jdom.SAXBuilder.
        // Parse the document, which comes from a file in this case.
        // That is, we create a jdom.Document from a file.
        File configfile = new File(configfilename);
        // A missing or unparsable file leaves evbevo_config null instead of throwing.
        if (configfile.exists()) {
            try {
                SAXBuilder builder = new SAXBuilder();
                evbevo_config = builder.build(new File(configfilename));
                log.info(new StringBuffer("Config file successfully opened: ").append(configfile.getAbsolutePath()).toString());
            } catch (JDOMException e) {
                log.error("Error parsing config file: ", e);
            } catch ( IOException e ) {
                log.error("Error reading config file: ", e);
            }
        } else {
            log.error(new StringBuffer("Config file does not exist: ").append(configfile.getAbsolutePath()).toString());
        }
    }

    /**
     * Returns the value of the searched configuration value as text
     * @param firstlevel string describing the top level of the XML config
     * @param secondlevel string describing the sub level of the XML config
     */
    public String get_configvalue(String firstlevel, String secondlevel)
    {
      String configvalue = "";

      try {
        // evbevo_config is null when the constructor failed to read the file; the resulting
        // exception is logged and "" returned.
        Element root = evbevo_config.getRootElement();
        List listMainElements = root.getChildren();
        for (int i = 0; i <  listMainElements.size(); i++) {
          Element elMain = (Element) listMainElements.get(i);

          if ((elMain.getName().equals(firstlevel))) {

            List listSubElements = elMain.getChildren();
            for (int j = 0; j < listSubElements.size(); j++) {
              Element elSub = (Element) listSubElements.get(j);

              if ((elSub.getName().equals(secondlevel))) {
                // No break, so if several matching elements exist the last one wins.
                configvalue = elSub.getText();
            }
   
          }

          }
        }
      } catch ( Exception e ) {
        log.error("Error parsing config file: ", e);
      } 
     
      // Reference comparison: true only while configvalue is still the initial literal, so an
      // element with empty text does not log this.
      if (configvalue == "") {
        log.error(new StringBuffer("No configvalue found for: '").append(firstlevel).append("' '").append(secondlevel).append("'.\nThis may cause additional errors.").toString());
      }

      return configvalue;
    }

}
