// Stand-in for the host IDE's project (com.intellij.openapi.project.Project); the files only pass it on.
package com.intellij.openapi.project

interface Project
