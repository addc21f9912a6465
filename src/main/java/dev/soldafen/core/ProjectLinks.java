/*
 * Holds the project's web, release-page, latest-release API and download-path addresses, each
 * built from one repository path constant.
 */
package dev.soldafen.core;

final class ProjectLinks {
    static final String REPOSITORY = "example-owner/Soldafen-Android";
    static final String HOME = "https://github.com/" + REPOSITORY;
    static final String LATEST_RELEASE_API =
        "https://api.github.com/repos/" + REPOSITORY + "/releases/latest";
    static final String RELEASES = HOME + "/releases";
    static final String RELEASE_DOWNLOAD_PATH = "/" + REPOSITORY + "/releases/download/";

    private ProjectLinks() {
    }
}
