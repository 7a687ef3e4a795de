/*
 * Holds three path strings for where a protocol stores its image stacks: a base path, a current
 * path and an image folder. Each setter stores a new value and records the field name with
 * addChangeCode only when the value really differs. equals and hashCode use exactly these three
 * fields, so two destinations with equal paths compare equal whatever owner they were built for.
 */
package com.api.applications.boxer.data.protocoldesign;

public class StackDestination extends ProtocolMember implements IProtocolParameter {

    private String base_path;
    private String current_path;
    private String image_folder;

    public StackDestination(AcquisitionProtocol owner) {
        super(owner);
    }

    
    /**
     * Builds a destination for the given owner with the same three paths as org; a null path in
     * org stays null in the new object.
     */
    public StackDestination(StackDestination org, AcquisitionProtocol owner){
        super(org, owner);
        this.base_path = org.base_path != null? new String(org.base_path) : null;
        this.current_path = org.current_path != null? new String(org.current_path) : null;
        this.image_folder = org.image_folder != null? new String(org.image_folder) : null;
    }
    
    public String getBase_path() {
        return base_path;
    }

    public void setBase_path(String base_path) {
        // The change test treats null as a value. Setting null over a non-null path counts as a
        // change and is recorded. Setting null over null, or a string equal to the current one,
        // does nothing. The other two setters follow the same rule.
        if ((this.base_path == null && base_path != null) || (this.base_path != null && !this.base_path.equals(base_path))) {
            this.base_path = base_path;
            addChangeCode("base_path");
        }
    }

    public String getCurrent_path() {
        return current_path;
    }

    public void setCurrent_path(String current_path) {
        if ((this.current_path == null && current_path != null) || (this.current_path != null && !this.current_path.equals(current_path))) {
            this.current_path = current_path;
            addChangeCode("current_path");
        }
    }

    public String getImage_folder() {
        return image_folder;
    }

    public void setImage_folder(String image_folder) {
        if ((this.image_folder == null && image_folder != null) || (this.image_folder != null && !this.image_folder.equals(image_folder))) {
            this.image_folder = image_folder;
            addChangeCode("image_folder");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null path adds 0 here, which matches equals treating two null paths as equal.
        result = prime * result + ((base_path == null) ? 0 : base_path.hashCode());
        result = prime * result + ((current_path == null) ? 0 : current_path.hashCode());
        result = prime * result + ((image_folder == null) ? 0 : image_folder.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StackDestination other = (StackDestination) obj;
        if (base_path == null) {
            if (other.base_path != null)
                return false;
        } else if (!base_path.equals(other.base_path))
            return false;
        if (current_path == null) {
            if (other.current_path != null)
                return false;
        } else if (!current_path.equals(other.current_path))
            return false;
        if (image_folder == null) {
            if (other.image_folder != null)
                return false;
        } else if (!image_folder.equals(other.image_folder))
            return false;
        return true;
    }
    
    
}
