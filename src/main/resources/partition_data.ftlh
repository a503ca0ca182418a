<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>${key} - partition ${partitionDetails.id}</title>
<link rel="stylesheet" href="css/bootstrap-reboot.min.css">
<link rel="stylesheet" href="css/bootstrap.min.css">
<link rel="stylesheet" href="css/main.css">
</head>
<body>
<div class="container-fluid">
<ol class="breadcrumb">
<li class="breadcrumb-item"><a href="datasets.html">Data sets</a></li>
<li class="breadcrumb-item"><a href="dataset_${partitionDetails.dataSetId?url('UTF-8')}.html">${partitionDetails.dataSetId}</a></li>
<li class="breadcrumb-item"><a href="partition_${partitionDetails.id}.html">${partitionDetails.id}</a></li>
<li class="breadcrumb-item active">${key}</li>
</ol>
<h1>${key}</h1>
<p>Partition <a href="partition_${partitionDetails.id}.html">${partitionDetails.id}</a> (${partitionDetails.type.id})</p>
<table class="table table-striped table-bordered table-sm">
<thead class="thead-light">
<tr><th>Value</th></tr>
</thead>
<tbody>
<#list values as value>
<tr><td>${value}</td></tr>
</#list>
</tbody>
</table>
</div>
</body>
</html>
