/*
 * Parses a Config's content as UTF-8 XML into a DOM Document when built, and keeps both together.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;

import org.w3c.dom.Document;

/**
 * A config together with its parsed XML content.
 */
@Getter
public class RichConfig {
    private final Config config;
    private final Document document;

    private RichConfig(Config config, Document document) {
        this.config = config;
        this.document = document;
    }

    /**
     * Each call uses a new default DocumentBuilderFactory. Any failure, including parser setup or
     * null content, becomes an IllegalArgumentException that names the config id.
     */
    public static RichConfig apply(Config config) {
        try {
            var document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(config.getContent().getBytes(StandardCharsets.UTF_8)));
            return new RichConfig(config, document);
        } catch (Exception e) {
            throw new IllegalArgumentException("Config " + config.getId() + " is not valid XML", e);
        }
    }
}
