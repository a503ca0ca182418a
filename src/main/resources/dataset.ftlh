<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Data set ${dataSetDetails.id}</title>
<link rel="stylesheet" href="css/bootstrap-reboot.min.css">
<link rel="stylesheet" href="css/bootstrap.min.css">
<link rel="stylesheet" href="css/main.css">
</head>
<body>
<div class="container-fluid">
<ol class="breadcrumb">
<li class="breadcrumb-item"><a href="datasets.html">Data sets</a></li>
<li class="breadcrumb-item active">${dataSetDetails.id}</li>
</ol>
<h1>Data set ${dataSetDetails.id}</h1>
<p>Last modified: ${dataSetDetails.lastModifiedDate}</p>
<table class="table table-bordered table-sm w-auto">
<thead class="thead-light">
<tr><th>Partition type</th><th>Partitions</th><th>Keys</th><th>Values</th></tr>
</thead>
<tbody>
<#list dataSetDetails.nbPartitionsPerType as type, count>
<tr><td>${type}</td><td>${count}</td><td>${dataSetDetails.nbKeysPerType[type]}</td><td>${dataSetDetails.nbValuesPerType[type]}</td></tr>
</#list>
</tbody>
</table>

<h2>Partitions</h2>
<table class="table table-striped table-bordered table-sm">
<thead class="thead-light">
<tr><th>Partition</th><th>Type</th><th>Created</th><th>Keys</th><th>Values</th></tr>
</thead>
<tbody>
<#list partitionsDetails as partition>
<tr>
<td class="id"><a href="partition_${partition.id}.html">${partition.id}</a></td>
<td>${partition.type.id}</td>
<td>${partition.creationDate}</td>
<td>${partition.nbKeys}</td>
<td>${partition.nbValues}</td>
</tr>
<#else>
<tr><td colspan="5">No partition</td></tr>
</#list>
</tbody>
</table>

<h2>Keys</h2>
<table class="table table-striped table-bordered table-sm">
<thead class="thead-light">
<tr><th>Key</th><th>Partitions</th></tr>
</thead>
<tbody>
<#list partitionsDetailsPerKey as key, partitions>
<tr>
<td>${key}</td>
<td class="id"><#list partitions as partition><a href="partition_${partition.id}.html">${partition.id}</a> (${partition.type.id})<#sep><br></#list></td>
</tr>
<#else>
<tr><td colspan="2">No key</td></tr>
</#list>
</tbody>
</table>
</div>
</body>
</html>
