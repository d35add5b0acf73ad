/*
 * Plain line data with getters and setters, whose identity is its id alone.
 */
package com.mivenia.xspeed.model;

/**
 * A line the user can pick. Two instances are equal when their ids are equal, so a probe that
 * carries only an id finds its line in a list.
 */
public class LocationVo {
    private String id;
    private String location;
    private String country;
    private String name;
    private String nameLocale;
    private boolean vip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameLocale() {
        return nameLocale;
    }

    public void setNameLocale(String nameLocale) {
        this.nameLocale = nameLocale;
    }

    public boolean getVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    /**
     * Only id is compared; location, country, name, nameLocale and vip are ignored. So a probe
     * with setId("7") equals a full line whose id is "7", and two instances with null ids are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof LocationVo))
            return false;
        String otherId = ((LocationVo) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    /**
     * Consistent with equals: the same id gives the same hash, and a null id gives 0. This lets
     * the class serve as a HashMap or HashSet key.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
