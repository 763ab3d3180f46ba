/*
 * Holds a lecture's course name, week name, lecture name and topic ids, as built by LectureCache.
 */
package me.firecracker.common.Model;

import java.util.Set;

public class Lecture {

	private String cource;
	private String week;
	private String name;
    private Set<Integer> topicIds;
	
	public Lecture(String cource, String week, String name, Set<Integer> topicIds){
		this.cource = cource;
		this.week = week;
		this.name = name;
        this.topicIds=topicIds;
	}
	
	/**
	 * Examples: a null name gives "Lecture", "Intro" gives "Lecture: Intro", and "Lecture 3" is
	 * returned unchanged because it already contains "Lecture".
	 */
	public String getName(){
		String nameStr = "Lecture";
		if(name!=null){
			if(name.contains(nameStr))
				return name;
			return nameStr+": "+name;
		}
		return nameStr;
	}
	
	public String getCource(){
		return cource;
	}
	
	public String getWeek(){
		return week;
	}

    public Set<Integer> getTopicIds(){
        return topicIds;
    }
}
