/*
 * Walks the parser to the end of the document: a PreferenceGroup tag starts a new group, each
 * later preference tag is added to it, and the last group made is returned.
 */
package com.solronia.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a PreferenceGroup from camera_preferences.xml. Elements are made by tag name:
 * PreferenceGroup, ListPreference, IconListPreference, TextPreference.
 */
public class PreferenceInflater {
    final Context mContext;

    public PreferenceInflater(Context context) {
        mContext = context;
    }

    public CameraPreferenceBase inflate(XmlPullParser parser) {
        // One AttributeSet wraps the live parser, so each constructor reads the attributes of the
        // tag the parser is on at that moment.
        AttributeSet attrs = Xml.asAttributeSet(parser);
        PreferenceGroup group = null;
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                if ("PreferenceGroup".equals(name)) {
                    group = new PreferenceGroup(mContext, attrs);
                } else if ("ListPreference".equals(name)) {
                    // A preference tag before any PreferenceGroup tag fails here, because group is
                    // still null.
                    group.addChild(new ListPreference(mContext, attrs));
                } else if ("IconListPreference".equals(name)) {
                    group.addChild(new IconListPreference(mContext, attrs));
                } else if ("TextPreference".equals(name)) {
                    group.addChild(new TextPreference(mContext, attrs));
                } else {
                    throw new IllegalArgumentException("Unknown preference element " + name);
                }
            }
        } catch (Exception ex) {
            // Unknown tags, parser errors and a missing group all come out as this one exception,
            // with the cause attached.
            throw new IllegalArgumentException("Cannot inflate preferences", ex);
        }
        return group;
    }
}
