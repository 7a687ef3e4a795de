package com.api.applications.boxer.robotics.messages.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Direction.
 * 
 * <p>Le fragment de sch√©ma suivant indique le contenu attendu figurer dans cette classe.
 * <p>
 * <pre>
 * &lt;simpleType name="Direction">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Horizontal"/>
 *     &lt;enumeration value="Horizontal Snake"/>
 *     &lt;enumeration value="Vertical"/>
 *     &lt;enumeration value="Vertical Snake"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Direction")
@XmlEnum
public enum Direction {

    /**
     * Constant names use triple underscores where the XML value has a space.
     */
    @XmlEnumValue("Horizontal")
    HORIZONTAL("Horizontal"),
    @XmlEnumValue("Horizontal Snake")
    HORIZONTAL___SNAKE("Horizontal Snake"),
    @XmlEnumValue("Vertical")
    VERTICAL("Vertical"),
    @XmlEnumValue("Vertical Snake")
    VERTICAL___SNAKE("Vertical Snake");
    private final String value;

    Direction(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the XML text, so "horizontal" fails; anything else, including
     * null, throws IllegalArgumentException.
     */
    public static Direction fromValue(String v) {
        for (Direction c: Direction.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
