package net.sourceforge.lanroto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MetaTemplate class - a class which manages lists of job templates, and
 * allows them to be run all together. These lists can be saved and loaded to
 * disk.
 */
public class MetaTemplate implements Serializable {

    /*--------- Constructor and associated methods ---------*/

    /**
     * Constructor - create a new MetaTemplate object in memory.
     */
    public MetaTemplate() {

        // The list is raw and untyped, so it accepts any object, but every reader here casts
        // entries back to JobTemplate; only JobTemplate objects should be stored.
        templateList = new ArrayList();

    }

    /*--------- End of Constructor and associated methods ---------*/

    /*--------- Variables ---------*/

    /**
     * A List object to store all the JobTemplates.
     */
    private List templateList;

    /*--------- End of variables ---------*/

    /**
     * Return the list of templates.
     *
     * @return a List of JobTemplate objects.
     */
    public List getTemplateList() {

        // This hands back the live list, not a copy, so changes a caller makes to it change this
        // meta-template directly.
        return templateList;

    }

    /**
     * Give the number of templates in the list.
     *
     * @return the number of templates.
     */
    public int numTemplates() {

        return templateList.size();

    }

    /**
     * Add a new template to the list.
     *
     * @param jt - the template to add.
     */
    public void addTemplate(JobTemplate jt) {

        templateList.add(jt);

    }

    /**
     * Get a certain template from the list.
     *
     * @param index - the index of the template to return.
     * @return the template in the supplied position.
     */
    public JobTemplate getTemplate(int index) {

        // The index must be from 0 to numTemplates() - 1, otherwise the list throws
        // IndexOutOfBoundsException; an entry of any other type fails here with
        // ClassCastException.
        return (JobTemplate) templateList.get(index);

    }

    /**
     * Replace a template.
     *
     * @param jt - the template to replace with.
     * @param index - the index of the template to replace.
     */
    public void replaceTemplate(JobTemplate jt, int index) {

        // The replaced entry keeps its position, so the run order of the other templates is
        // unchanged.
        templateList.set(index, jt);

    }

    /**
     * Remove a template.
     *
     * @param index - the index of the template to remove.
     */
    public void removeTemplate(int index) {

        templateList.remove(index);

    }

    /**
     * Remove a template.
     *
     * @param jt - the template to remove.
     */
    public void removeTemplate(JobTemplate jt) {

        // Removes only the first entry equal to the argument; if the same template was added
        // twice, later copies stay in the list.
        templateList.remove(jt);

    }

    /**
     * Swap the position in the list of two templates.
     *
     * @param a - one of the indices to be swapped.
     * @param b - the other.
     */
    public void swapTemplate(int a, int b) {

        // Both indices must be valid positions; swapping an index with itself leaves the list as
        // it was.
        Collections.swap(templateList, a, b);

    }

}
