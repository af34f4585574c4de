/*
 * Changes java.util.logging levels for every class found under a package, or for one named class,
 * and reports the result per class. Each public method turns its dotted name into a resource path
 * and asks the context class loader for every matching location. It walks those locations, a class
 * folder on disk or a jar, to collect fully qualified class names, then sets the level on the
 * logger named after each class. The result is a Hashtable of class name to level name or
 * "Failed", or a single error entry when nothing was found.
 */
package com.adventnet.wms.servercommon.logging;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is LogLevelChange class which will change the log for the corresponding classes in project.
 *
 */

public class LogLevelChange
{

  private static Logger logger = Logger.getLogger(LogLevelChange.class.getName());

  /**
  * This method is used to change log level for a package
  * '@param packageName' - package name of the corresponding project.
  * '@param level' - which level of log that we need to change to.
  * '@Hashtable' - it will return a Hashtable which contains the classes & corresponding log levels.
  */

  public static Hashtable<String,String> changeLevelForPackage(String packageName,Level level)
  {
          Set<String> resultClasses=new HashSet<String>();
          Hashtable<String,String> resultHash=new Hashtable<String,String>();
          try
          {
                  // A package such as com.x.y becomes the resource path com/x/y, so the class
                  // loader can report every folder or jar that holds it.
                  String path=packageName.replace(".","/");
                  Set<Object> directories=getDirectories(path);

                  // One package can sit in several classpath locations; the set merges their
                  // classes, so a class found twice gets its level set once.
                  for(Object directory:directories)
                  {
                          File dir=new File(directory.toString());
                          resultClasses.addAll(findClasses(dir, packageName));
                  }
          }
          catch(Exception e)
          {
                  // A failure here is only logged; classes collected before it still get the new
                  // level below.
                  logger.log(Level.SEVERE,"Error while checking classess for package : "+packageName,e);
          }
          if(resultClasses==null || resultClasses.size()<1)
          {
                  // When no location held a class, the caller gets one entry keyed by the package
                  // name instead of per-class results.
                  resultHash.put(packageName, "Invalid Package Name");
                  return resultHash;
          }
          resultHash=setLevel(resultClasses,level);
          return resultHash;
  }

/**
 * This method is used to change level for a corresponding file.
 *
 */

      public static Hashtable<String,String> changeLevelOfAFile(String fileName,Level level)
      {
              Hashtable<String,String> resultHash=new Hashtable<String,String>();
           if(fileName.contains(".class"))
              {
                      // Accepts both com.x.Foo and com.x.Foo.class: the suffix is cut so the next
                      // line can turn every remaining dot into a slash, giving com/x/Foo.class.
                      fileName=fileName.substring(0, fileName.indexOf(".class"));
              }
              fileName=(fileName.replace(".", "/")) + ".class";
              Set<String> resultClasses=new HashSet<String>();
              Set<Object> directories=getDirectories(fileName);

              for(Object directory:directories)
              {
                      File dir=new File(directory.toString());
                      // findClasses receives the dotted form com.x.Foo.class, and its .class
                      // branch reduces that to the single name com.x.Foo.
                      resultClasses.addAll(findClasses(dir,fileName.replaceAll("/", ".")));
              }
              if(resultClasses==null || resultClasses.size()<1)
              {
                      // The key is the dotted resource name, e.g. com.x.Foo.class, not the bare
                      // class name.
                      resultHash.put(fileName.replaceAll("/", "."), "File not Found");
                      return resultHash;
              }
              resultHash=setLevel(resultClasses, level);
      return resultHash;
      }


  /**
   * Wraps each URL the context class loader reports in a File. For a jar the path keeps its file:
   * prefix and its !/ part, and findClasses depends on both. A lookup error is logged and yields
   * an empty or partial set.
   */
  private static Set getDirectories(String path)
    {
          Set<Object> directories=new HashSet<Object>();
          try
          {
                  ClassLoader classLoader=Thread.currentThread().getContextClassLoader();
                  Enumeration resources=classLoader.getResources(path);

                  while(resources.hasMoreElements())
                  {
                        URL resource=(URL)resources.nextElement();
                        directories.add(new File(resource.getFile()));
                  }
          }
          catch(Exception e)
          {
                  logger.log(Level.SEVERE,"Error while checking classes for package : "+path,e);
          }
          return directories;
   }

 private static Hashtable<String,String> setLevel(Set<String> classes,Level level)
 {
    Hashtable<String,String> result=new Hashtable<String,String>();
    for(String classPath:classes)
      {
              try
              {
                      // The level goes on the logger named exactly like the class, so it reaches
                      // only code that logs through a logger with that fully qualified name; one
                      // failing class does not stop the rest.
                      Logger.getLogger(classPath).setLevel(level);
                      result.put(classPath,level.getName());
              }
              catch(Exception e)
              {
                      result.put(classPath, "Failed");
                      logger.log(Level.SEVERE, "Error while setting log level for class:"+classes,e);
              }
      }
      return result;
 }

  /**
   * Handles an existing folder, a single existing .class file, or a location inside a jar. For a
   * folder it recurses and appends each subfolder name to the dotted prefix: folder com/x holding
   * Foo.class and subfolder y yields com.x.Foo plus whatever com.x.y holds.
   */
  private static Set<String> findClasses(File directory, String packageName)
  {
      Set<String> classes=new HashSet<String>();

      if(directory.exists())
      {
              // Reached from changeLevelOfAFile, where the File is the class file itself and
              // packageName is already com.x.Foo.class.
              if(directory.toString().contains(".class"))
              {
                      String className=directory.getPath();
                      classes.add(packageName.replace(".class",""));
                      return classes;
              }
              File[] files=directory.listFiles();
              for(File file:files)
              {
                      if(file.isDirectory())
                      {
                              classes.addAll(findClasses(file, packageName+"." +file.getName()));
                      }
                      else if(file.getName().endsWith(".class"))
                      {
                              final String className=file.getPath();
                              classes.add(packageName + "." + file.getName().replace(".class",""));
                      }
              }
      }

      else if(directory.toString().contains(".jar"))
      {
              try
              {
                      // A path like file:/a/b.jar!/com/x loses file: and everything from ! on,
                      // leaving /a/b.jar to open.
                      JarFile jar=new JarFile(directory.getPath().replace("file:","").split("!")[0]);
                      try
                      {
                              final Enumeration enn=jar.entries();
                              while(enn.hasMoreElements())
                              {
                                      JarEntry entry=(JarEntry)enn.nextElement();

                                      // Keeps every class entry whose dotted name contains
                                      // packageName anywhere, which also takes in classes of
                                      // nested packages.
                                      if (entry.getName().replaceAll("/", ".").contains(packageName) && entry.getName().contains(".class"))
                                      {
                                              classes.add(entry.getName().replace(".class", "").replaceAll("/", "."));
                                      }
                              }
                      }
                      catch(Exception e)
                      {
                              logger.log(Level.SEVERE,"Error while fetching classess from jarfile :" +directory.getPath(),e);
                      }
                      finally
                      {
                              // The jar is closed even when reading its entries fails; an error
                              // while opening it goes to the outer catch.
                              jar.close();
                      }
              }
              catch (Exception e) {
                  logger.log(Level.SEVERE, "Error while working on directory : "+directory.getPath() ,e);
              }
      }
      return classes;
  }
}
