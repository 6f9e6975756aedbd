package com.t4l.online;

/** A file inside an online project. */
public class ProjectFile extends OnlineEntity {
	private final String name;
	private final String dirPath;
	private final String size;

	/**
	 * @param projectId the id of the project the file belongs to.
	 * @param type the project's type.
	 */
	public ProjectFile(String projectId, String type, String name, String title, String dirPath, String size) {
		// The project id fills the entity id. Two files of one project are equal when their titles
		// match; name and dirPath aren't compared.
		super(projectId, type, title);
		this.name = name;
		this.dirPath = dirPath;
		this.size = size;
	}

	public String getProjectId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDirPath() {
		return dirPath;
	}

	public String getSize() {
		return size;
	}
}
