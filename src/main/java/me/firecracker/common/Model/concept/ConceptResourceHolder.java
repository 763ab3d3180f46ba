/*
 * Groups ConceptResource objects into three named lists. The constructor replaces the empty
 * initial lists with the given references. The holder therefore shares those lists with the
 * caller, and a null argument leaves that field null.
 */
package me.firecracker.common.Model.concept;

import java.util.ArrayList;

public class ConceptResourceHolder {

    public ArrayList<ConceptResource> pubMedArticles = new ArrayList<ConceptResource>();
    public ArrayList<ConceptResource> youtubeVideo = new ArrayList<ConceptResource>();
    public ArrayList<ConceptResource> wikipediaPages = new ArrayList<ConceptResource>();

    public ConceptResourceHolder(final ArrayList<ConceptResource> pubMedArticles, final ArrayList<ConceptResource> youtubeVideo, final ArrayList<ConceptResource> wikipediaPages) {
        this.pubMedArticles = pubMedArticles;
        this.youtubeVideo = youtubeVideo;
        this.wikipediaPages = wikipediaPages;
    }
}
